// Stand-in for MaLiLib's WidgetBase (fi.dy.masa.malilib.gui.widgets.WidgetBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A rectangle on a MaLiLib screen that draws text with the client font. The bounds are set before
 * any subclass constructor body runs.
 */
public abstract class WidgetBase {
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    protected WidgetBase(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Whether the point lies inside (right and bottom edges excluded).
     */
    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    protected void drawString(int x, int y, int color, String text, class_332 drawContext) {
        drawContext.method_51433(class_310.method_1551().field_1772, text, x, y, color, false);
    }

    protected void drawStringWithShadow(int x, int y, int color, String text, class_332 drawContext) {
        drawContext.method_51433(class_310.method_1551().field_1772, text, x, y, color, true);
    }
}
