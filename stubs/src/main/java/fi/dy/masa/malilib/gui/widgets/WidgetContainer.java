// Stand-in for MaLiLib's WidgetContainer (fi.dy.masa.malilib.gui.widgets.WidgetContainer), for running the mod outside the game.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_332;
import net.minecraft.class_339;

/**
 * A widget holding controls (buttons, text fields, sliders), all vanilla widgets. render() draws
 * them in the order they were added; clicks go to the first button or slider that takes them,
 * keys and characters to the focused text field, whose listener hears each change typing makes.
 */
public class WidgetContainer extends WidgetBase {
    private final List<class_339> subWidgets = new ArrayList<>();
    private final Map<GuiTextFieldGeneric, ITextFieldListener<GuiTextFieldGeneric>> textFields = new IdentityHashMap<>();

    protected WidgetContainer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    protected <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        this.subWidgets.add(button);
        return button;
    }

    /**
     * This stub accepts any vanilla widget, whereas MaLiLib's addWidget takes its own WidgetBase
     * widgets, which are not vanilla widgets.
     */
    protected <T extends class_339> T addWidget(T widget) {
        this.subWidgets.add(widget);
        return widget;
    }

    protected GuiTextFieldGeneric addTextField(GuiTextFieldGeneric textField, ITextFieldListener<GuiTextFieldGeneric> listener) {
        this.subWidgets.add(textField);
        this.textFields.put(textField, listener);
        return textField;
    }

    /**
     * The controls in the order they were added.
     */
    List<class_339> getSubWidgets() {
        return new ArrayList<>(this.subWidgets);
    }

    public void render(int mouseX, int mouseY, boolean selected, class_332 drawContext) {
        for (class_339 widget : new ArrayList<>(this.subWidgets)) {
            widget.method_25394(drawContext, mouseX, mouseY, 0.0f);
        }
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        for (class_339 widget : new ArrayList<>(this.subWidgets)) {
            if (!(widget instanceof GuiTextFieldGeneric) && widget.method_25402(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Focuses the text field under the mouse (placing its cursor there) and unfocuses the others;
     * returns whether one was hit.
     */
    boolean focusTextFieldAt(int mouseX, int mouseY) {
        boolean hit = false;
        for (GuiTextFieldGeneric textField : this.textFields.keySet()) {
            boolean inside = textField.method_25405(mouseX, mouseY);
            textField.method_25365(inside);
            if (inside) {
                textField.method_25402(mouseX, mouseY, 0);
            }
            hit |= inside;
        }
        return hit;
    }

    public boolean onMouseReleased(int mouseX, int mouseY, int mouseButton) {
        boolean handled = false;
        for (class_339 widget : new ArrayList<>(this.subWidgets)) {
            if (widget instanceof WidgetSlider slider) {
                handled |= slider.method_25406(mouseX, mouseY, mouseButton);
            }
        }
        return handled;
    }

    public boolean onMouseDragged(int mouseX, int mouseY, int mouseButton, double deltaX, double deltaY) {
        boolean handled = false;
        for (class_339 widget : new ArrayList<>(this.subWidgets)) {
            if (widget instanceof WidgetSlider slider) {
                handled |= slider.method_25403(mouseX, mouseY, mouseButton, deltaX, deltaY);
            }
        }
        return handled;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        for (Map.Entry<GuiTextFieldGeneric, ITextFieldListener<GuiTextFieldGeneric>> entry : this.textFields.entrySet()) {
            GuiTextFieldGeneric textField = entry.getKey();
            String before = textField.method_1882();
            if (textField.method_25404(keyCode, scanCode, modifiers)) {
                this.notifyIfChanged(textField, before, entry.getValue());
                return true;
            }
        }
        return false;
    }

    public boolean onCharTyped(char typedChar, int modifiers) {
        for (Map.Entry<GuiTextFieldGeneric, ITextFieldListener<GuiTextFieldGeneric>> entry : this.textFields.entrySet()) {
            GuiTextFieldGeneric textField = entry.getKey();
            String before = textField.method_1882();
            if (textField.method_25400(typedChar, modifiers)) {
                this.notifyIfChanged(textField, before, entry.getValue());
                return true;
            }
        }
        return false;
    }

    /**
     * The text fields in the order they were added.
     */
    List<GuiTextFieldGeneric> getTextFields() {
        List<GuiTextFieldGeneric> fields = new ArrayList<>();
        for (class_339 widget : this.subWidgets) {
            if (widget instanceof GuiTextFieldGeneric textField && this.textFields.containsKey(textField)) {
                fields.add(textField);
            }
        }
        return fields;
    }

    /**
     * Hands every text field's current text to its listener.
     */
    void applyTextFields() {
        for (Map.Entry<GuiTextFieldGeneric, ITextFieldListener<GuiTextFieldGeneric>> entry : this.textFields.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().onTextChange(entry.getKey());
            }
        }
    }

    private void notifyIfChanged(GuiTextFieldGeneric textField, String before, ITextFieldListener<GuiTextFieldGeneric> listener) {
        if (listener != null && !before.equals(textField.method_1882())) {
            listener.onTextChange(textField);
        }
    }
}
