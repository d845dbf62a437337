// Stand-in for MaLiLib's GuiBase (fi.dy.masa.malilib.gui.GuiBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * A MaLiLib screen on top of the vanilla one. The vanilla init calls initGui(), which drops the
 * screen's buttons so that subclasses can add them again. A frame draws the background once, then
 * the title, the contents and the buttons on top. Clicks go to the buttons first; closing (ESC or
 * the vanilla close) goes through closeGui, which opens the parent screen. The buttons are listed
 * among the screen's children.
 */
public abstract class GuiBase extends class_437 {
    protected class_310 mc;
    protected class_327 textRenderer;
    private final List<ButtonBase> buttons = new ArrayList<>();
    private String title = "";
    private class_437 parent;

    protected GuiBase() {
        super(class_2561.method_43473());
        this.mc = class_310.method_1551();
        this.textRenderer = this.mc.field_1772;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getTitleString() {
        return this.title;
    }

    /**
     * The vanilla title is the one setTitle set.
     */
    @Override
    public class_2561 method_25440() {
        return class_2561.method_43470(this.title);
    }

    public void setParent(class_437 parent) {
        this.parent = parent;
    }

    public class_437 getParent() {
        return this.parent;
    }

    @Override
    protected void method_25426() {
        this.mc = class_310.method_1551();
        this.textRenderer = this.mc.field_1772;
        this.initGui();
    }

    /**
     * Drops the screen's buttons; subclasses add theirs after calling this.
     */
    public void initGui() {
        this.clearButtons();
    }

    protected void clearButtons() {
        this.buttons.clear();
    }

    protected <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        this.buttons.add(button);
        return button;
    }

    @Override
    public List<? extends class_364> method_25396() {
        List<class_364> children = new ArrayList<>(super.method_25396());
        children.addAll(this.buttons);
        return children;
    }

    @Override
    public void method_25394(class_332 drawContext, int mouseX, int mouseY, float partialTicks) {
        this.method_25420(drawContext, mouseX, mouseY, partialTicks);
        this.drawTitle(drawContext, mouseX, mouseY, partialTicks);
        this.drawContents(drawContext, mouseX, mouseY, partialTicks);
        for (ButtonBase button : new ArrayList<>(this.buttons)) {
            button.method_25394(drawContext, mouseX, mouseY, partialTicks);
        }
    }

    protected void drawTitle(class_332 drawContext, int mouseX, int mouseY, float partialTicks) {
        this.drawString(drawContext, this.getTitleString(), 20, 10, 0xFFFFFFFF);
    }

    public abstract void drawContents(class_332 drawContext, int mouseX, int mouseY, float partialTicks);

    protected void drawString(class_332 drawContext, String text, int x, int y, int color) {
        drawContext.method_51433(this.textRenderer, text, x, y, color, false);
    }

    public int getStringWidth(String text) {
        return this.textRenderer.method_1727(text);
    }

    /**
     * Offers the click to the buttons in the order they were added; the first that takes it ends
     * the click.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        for (ButtonBase button : new ArrayList<>(this.buttons)) {
            if (button.method_25402(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void method_25419() {
        // Always opens the parent here, unlike MaLiLib, where ESC with Shift held closes to no
        // screen.
        this.closeGui(true);
    }

    /**
     * Opens the parent screen (which may be null), or no screen when showParent is false.
     */
    protected void closeGui(boolean showParent) {
        this.mc.method_1507(showParent ? this.getParent() : null);
    }
}
