// Stand-in for Minecraft's ClickableWidget (net.minecraft.class_339), for running the mod outside the game.
package net.minecraft;

/**
 * Widget base: position, size, message, active/visible flags, hover and focus. A left click inside an
 * active, visible widget calls {@link #onClick}; rendering a visible widget calls {@code method_48579}.
 */
public abstract class class_339 implements class_364, class_4068 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private class_2561 message;
    private boolean hovered;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) {
            hovered = false;
            return;
        }
        hovered = inBounds(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0 || !inBounds(mouseX, mouseY)) {
            return false;
        }
        // Before calling onClick, the game's widget plays the button click sound; this stub plays
        // no sound.
        onClick(mouseX, mouseY);
        return true;
    }

    /** Called for a left click inside an active, visible widget. */
    protected void onClick(double mouseX, double mouseY) {
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && inBounds(mouseX, mouseY);
    }

    private boolean inBounds(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean method_25367() {
        return hovered;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_46421(int x) {
        this.x = x;
    }

    public void method_46419(int y) {
        this.y = y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public void method_25358(int width) {
        this.width = width;
    }

    public void method_53533(int height) {
        this.height = height;
    }
}
