// Stand-in for MaLiLib's GuiScrollBar (fi.dy.masa.malilib.gui.GuiScrollBar), for running the mod outside the game.
package fi.dy.masa.malilib.gui;

import net.minecraft.class_332;

/**
 * A vertical scroll bar whose value runs from 0 to its maximum (for lists: the index of the first
 * shown row). Clicking the bar jumps to that spot and dragging moves it.
 */
public class GuiScrollBar {
    private int value;
    private int maxValue;
    private boolean dragging;

    public int getValue() {
        return this.value;
    }

    /**
     * Sets the value, clamped to 0..max.
     */
    public void setValue(int value) {
        this.value = Math.max(0, Math.min(this.maxValue, value));
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(0, maxValue);
        this.setValue(this.value);
    }

    public void offsetValue(int offset) {
        this.setValue(this.value + offset);
    }

    /**
     * Draws the track and the handle at the given bounds; nothing while there is nothing to scroll.
     */
    public void render(class_332 drawContext, int x, int y, int width, int height) {
        if (this.maxValue <= 0) {
            return;
        }
        int handleHeight = this.getHandleHeight(height);
        int handleY = y + (height - handleHeight) * this.value / this.maxValue;
        drawContext.method_25294(x, y, x + width, y + height, 0x44FFFFFF);
        drawContext.method_25294(x, handleY, x + width, handleY + handleHeight, 0xFFB0B0B0);
    }

    /**
     * Starts dragging when the click lies on the bar at the given bounds; returns whether it did.
     */
    public boolean mouseClicked(int mouseX, int mouseY, int x, int y, int width, int height) {
        if (this.maxValue <= 0 || mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        this.dragging = true;
        this.mouseDragged(mouseY, y, height);
        return true;
    }

    /**
     * While dragging, centres the handle on the mouse; returns whether it was dragging.
     */
    public boolean mouseDragged(int mouseY, int y, int height) {
        if (!this.dragging) {
            return false;
        }
        int handleHeight = this.getHandleHeight(height);
        int track = Math.max(1, height - handleHeight);
        double relative = (mouseY - y - handleHeight / 2.0) / track;
        this.setValue((int) Math.round(relative * this.maxValue));
        return true;
    }

    public void mouseReleased() {
        this.dragging = false;
    }

    private int getHandleHeight(int height) {
        return Math.max(8, height / (this.maxValue + 1));
    }
}
