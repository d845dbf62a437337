// Stand-in for MaLiLib's WidgetSlider (fi.dy.masa.malilib.gui.widgets.WidgetSlider), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;

/**
 * A horizontal slider (a vanilla widget labelled with its value). A left click sets the value from
 * the mouse position and starts a drag that follows the mouse until release. The value is read
 * from the callback on every frame, so a reset elsewhere shows at once.
 */
public class WidgetSlider extends class_339 {
    private static final int HANDLE_WIDTH = 6;
    private final ISliderCallback callback;
    private boolean dragging;

    public WidgetSlider(int x, int y, int width, int height, ISliderCallback callback) {
        super(x, y, width, height, class_2561.method_43470(callback.getFormattedDisplayValue()));
        this.callback = callback;
    }

    @Override
    protected void method_48579(class_332 drawContext, int mouseX, int mouseY, float partialTicks) {
        String value = this.callback.getFormattedDisplayValue();
        this.method_25355(class_2561.method_43470(value));
        int x = this.method_46426();
        int y = this.method_46427();
        int width = this.method_25368();
        int height = this.method_25364();
        if (width <= 0 || height <= 0) {
            return;
        }
        // The stub draws the slider as flat filled rectangles with plain white centred text, where
        // MaLiLib's WidgetSlider draws it with the game's button textures.
        drawContext.method_25294(x, y, x + width, y + height, 0xFF000000);
        drawContext.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF303030);
        int handleX = x + (int) Math.round(this.callback.getValueRelative() * (width - HANDLE_WIDTH));
        drawContext.method_25294(handleX, y, handleX + HANDLE_WIDTH, y + height, 0xFFA0A0A0);
        drawContext.method_25300(class_310.method_1551().field_1772, value, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        int x = this.method_46426();
        int y = this.method_46427();
        if (!this.field_22763 || !this.field_22764 || mouseButton != 0
                || mouseX < x || mouseX >= x + this.method_25368() || mouseY < y || mouseY >= y + this.method_25364()) {
            return false;
        }
        this.dragging = true;
        this.setValueFromMouse(mouseX);
        return true;
    }

    public boolean method_25403(double mouseX, double mouseY, int mouseButton, double deltaX, double deltaY) {
        if (!this.dragging) {
            return false;
        }
        this.setValueFromMouse(mouseX);
        return true;
    }

    public boolean method_25406(double mouseX, double mouseY, int mouseButton) {
        boolean wasDragging = this.dragging;
        this.dragging = false;
        return wasDragging;
    }

    private void setValueFromMouse(double mouseX) {
        int track = Math.max(1, this.method_25368() - HANDLE_WIDTH);
        double relative = (mouseX - this.method_46426() - HANDLE_WIDTH / 2.0) / track;
        this.callback.setValueRelative(Math.max(0.0, Math.min(1.0, relative)));
        this.method_25355(class_2561.method_43470(this.callback.getFormattedDisplayValue()));
    }
}
