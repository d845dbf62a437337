// Stand-in for MaLiLib's ButtonBase (fi.dy.masa.malilib.gui.button.ButtonBase), for running the mod outside the game.
package fi.dy.masa.malilib.gui.button;

import net.minecraft.class_2561;
import net.minecraft.class_339;

/**
 * A MaLiLib button kept as a vanilla widget, so its label, bounds and active flag are the widget's
 * own. A left or right click inside an active, visible button of non-zero size calls its action
 * listener; a disabled button never fires. Setters take effect on the next frame.
 */
public abstract class ButtonBase extends class_339 {
    private IButtonActionListener actionListener;

    /**
     * A vanilla widget here; in MaLiLib, ButtonBase extends WidgetBase instead.
     */
    protected ButtonBase(int x, int y, int width, int height, String text) {
        super(x, y, width, height, class_2561.method_43470(text == null ? "" : text));
    }

    public int getX() {
        return this.method_46426();
    }

    public int getY() {
        return this.method_46427();
    }

    public int getWidth() {
        return this.method_25368();
    }

    public int getHeight() {
        return this.method_25364();
    }

    public void setX(int x) {
        this.method_46421(x);
    }

    public void setY(int y) {
        this.method_46419(y);
    }

    public void setWidth(int width) {
        this.method_25358(width);
    }

    public void setHeight(int height) {
        this.method_53533(height);
    }

    public void setEnabled(boolean enabled) {
        this.field_22763 = enabled;
    }

    public void setDisplayString(String text) {
        this.method_25355(class_2561.method_43470(text == null ? "" : text));
    }

    public void setActionListener(IButtonActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * True for a left or right click inside the bounds (right and bottom edges excluded) of an
     * active, visible button of non-zero size.
     */
    protected boolean isUsableAt(double mouseX, double mouseY, int mouseButton) {
        int x = this.getX();
        int y = this.getY();
        return this.field_22763 && this.field_22764 && (mouseButton == 0 || mouseButton == 1)
                && this.getWidth() > 0 && this.getHeight() > 0
                && mouseX >= x && mouseX < x + this.getWidth() && mouseY >= y && mouseY < y + this.getHeight();
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int mouseButton) {
        if (!this.isUsableAt(mouseX, mouseY, mouseButton)) {
            return false;
        }
        // No press sound plays here, unlike MaLiLib, which plays one before calling the listener.
        if (this.actionListener != null) {
            this.actionListener.actionPerformedWithButton(this, mouseButton);
        }
        return true;
    }
}
