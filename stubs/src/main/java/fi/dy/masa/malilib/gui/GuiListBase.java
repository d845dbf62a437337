// Stand-in for MaLiLib's GuiListBase (fi.dy.masa.malilib.gui.GuiListBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_332;
import net.minecraft.class_364;

/**
 * A screen around one list widget. The list is made by createListWidget only from initGui() or
 * reCreateListWidget(), never in a constructor; initGui() also sizes it and rebuilds its rows. The
 * list is drawn as the screen's contents, gets clicks the buttons did not take, drags, releases,
 * keys, typed characters and the mouse wheel, and its controls are listed among the children.
 */
public abstract class GuiListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>, WIDGETLIST extends WidgetListBase<TYPE, WIDGET>>
        extends GuiBase {
    private WIDGETLIST listWidget;
    private int listX;
    private int listY;

    protected GuiListBase(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
    }

    /**
     * The origin of the next list made; the current list stays where it is.
     */
    protected void setListPosition(int x, int y) {
        this.listX = x;
        this.listY = y;
    }

    /**
     * Null until initGui() or reCreateListWidget(), unlike MaLiLib, where this getter makes a
     * missing list.
     */
    public WIDGETLIST getListWidget() {
        return this.listWidget;
    }

    protected void reCreateListWidget() {
        this.listWidget = this.createListWidget(this.listX, this.listY);
    }

    protected abstract WIDGETLIST createListWidget(int listX, int listY);

    protected abstract int getBrowserWidth();

    protected abstract int getBrowserHeight();

    @Override
    public void initGui() {
        super.initGui();
        if (this.listWidget == null) {
            this.reCreateListWidget();
        }
        this.listWidget.setSize(this.getBrowserWidth(), this.getBrowserHeight());
        this.listWidget.initGui();
    }

    @Override
    public void drawContents(class_332 drawContext, int mouseX, int mouseY, float partialTicks) {
        if (this.listWidget != null) {
            this.listWidget.drawContents(drawContext, mouseX, mouseY, partialTicks);
        }
    }

    @Override
    public List<? extends class_364> method_25396() {
        List<class_364> children = new ArrayList<>(super.method_25396());
        if (this.listWidget != null) {
            children.addAll(this.listWidget.getSubWidgets());
        }
        return children;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        if (super.method_25402(mouseX, mouseY, mouseButton)) {
            return true;
        }
        return this.listWidget != null && this.listWidget.onMouseClicked((int) mouseX, (int) mouseY, mouseButton);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int mouseButton) {
        return this.listWidget != null && this.listWidget.onMouseReleased((int) mouseX, (int) mouseY, mouseButton);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int mouseButton, double deltaX, double deltaY) {
        return this.listWidget != null && this.listWidget.onMouseDragged((int) mouseX, (int) mouseY, mouseButton, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return this.onMouseScrolled((int) mouseX, (int) mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Scrolls the list when the mouse is over it and then returns true.
     */
    protected boolean onMouseScrolled(int mouseX, int mouseY, double horizontalAmount, double verticalAmount) {
        return this.listWidget != null && this.listWidget.onMouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * The focused text field in the list takes the key first; other keys (ESC) go the vanilla way.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (this.listWidget != null && this.listWidget.onKeyTyped(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char typedChar, int modifiers) {
        return this.listWidget != null && this.listWidget.onCharTyped(typedChar, modifiers);
    }
}
