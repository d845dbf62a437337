// Stand-in for MaLiLib's ButtonGeneric (fi.dy.masa.malilib.gui.button.ButtonGeneric), for running the mod outside the game.
package fi.dy.masa.malilib.gui.button;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A plain button drawn like a vanilla one: a filled box with a centred label, lighter under the
 * mouse and greyed out while disabled. A button of zero size draws nothing.
 */
public class ButtonGeneric extends ButtonBase {
    public ButtonGeneric(int x, int y, int width, int height, String text) {
        super(x, y, width, height, text);
    }

    @Override
    protected void method_48579(class_332 drawContext, int mouseX, int mouseY, float partialTicks) {
        int x = this.getX();
        int y = this.getY();
        int width = this.getWidth();
        int height = this.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        int fill = !this.field_22763 ? 0xFF2C2C2C : hovered ? 0xFF6C6C7C : 0xFF4A4A4A;
        // Flat fills here, unlike MaLiLib, which draws the vanilla button textures.
        drawContext.method_25294(x, y, x + width, y + height, 0xFF000000);
        drawContext.method_25294(x + 1, y + 1, x + width - 1, y + height - 1, fill);
        int textColor = this.field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0;
        drawContext.method_25300(class_310.method_1551().field_1772, this.method_25369().getString(),
                x + width / 2, y + (height - 8) / 2, textColor);
    }
}
