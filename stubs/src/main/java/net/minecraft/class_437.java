// Stand-in for Minecraft's Screen (net.minecraft.class_437), for running the mod outside the game.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

/**
 * Screen base: holds the children added by {@code method_37063}, draws the drawable ones, routes mouse
 * input to the children and keys/characters to the focused child. The client's {@code method_1507} and
 * {@code method_25410} (resize) run {@link #initScreen}.
 */
public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;

    private final List<class_364> children = new ArrayList<>();
    private final Map<String, Object> fabricEvents = new ConcurrentHashMap<>();
    private final List<class_339> buttonView = new ButtonView();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** What the real game's init(client, width, height) does, plus Fabric's per-screen event reset and AFTER_INIT. */
    void initScreen(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        fabricEvents.clear();
        method_37067();
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_364 child : new ArrayList<>(children)) {
            if (child instanceof class_4068 drawable) {
                drawable.method_25394(context, mouseX, mouseY, delta);
            }
        }
    }

    /**
     * Draws nothing in this stub, unlike the game's Screen, which paints its menu background here.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25419() {
        (field_22787 != null ? field_22787 : class_310.method_1551()).method_1507(null);
    }

    public void method_25393() {
    }

    public void method_25410(class_310 client, int width, int height) {
        initScreen(client, width, height);
    }

    protected <T extends class_364 & class_4068> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
        focused = null;
        dragging = false;
    }

    public List<? extends class_364> method_25396() {
        return Collections.unmodifiableList(children);
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /**
     * Acts on only one click action, field_11749, passing its value to
     * class_156.method_668().method_670, and returns false for every other action; the game's
     * Screen also carries out the other click actions.
     */
    public boolean method_25430(class_2583 style) {
        if (style == null) {
            return false;
        }
        class_2558 click = style.method_10970();
        if (click == null || click.method_10845() != class_2558.class_2559.field_11749) {
            return false;
        }
        class_156.method_668().method_670(click.method_10844());
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                focusChild(child);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Offers the release to each child in turn, whereas the game's Screen offers it only to the
     * child under the cursor.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25406(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        class_364 target = focused;
        return target != null && dragging && button == 0 && children.contains(target)
                && target.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Tries each child under the cursor until one takes the scroll, whereas the game's Screen
     * offers it only to the first such child.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : new ArrayList<>(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Esc closes the screen as in the game, but other keys go straight to the focused child,
     * without the game's Tab and arrow-key focus moves.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        class_364 target = focusedChild();
        return target != null && target.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        class_364 target = focusedChild();
        return target != null && target.method_25400(chr, modifiers);
    }

    private void focusChild(class_364 child) {
        for (class_364 other : children) {
            if (other != child) {
                other.method_25365(false);
            }
        }
        child.method_25365(true);
        focused = child;
    }

    /** The child last clicked, else the first child that reports itself focused (e.g. a text field given method_25365(true)). */
    private class_364 focusedChild() {
        if (focused != null && children.contains(focused)) {
            return focused;
        }
        for (class_364 child : children) {
            if (child.method_25370()) {
                return child;
            }
        }
        return null;
    }

    /**
     * Stand-in only (Fabric's screen mixin adds this): a live view of the class_339 children; adding to it
     * adds a drawable, clickable child. Used by {@code Screens.getButtons}.
     */
    public List<class_339> fabric_getButtons() {
        return buttonView;
    }

    /**
     * Stand-in only (Fabric's screen mixin keeps these on the screen): the per-screen Fabric events by name,
     * emptied on every init. Used by {@code ScreenEvents} and {@code ScreenMouseEvents}.
     */
    public Map<String, Object> fabric_getEvents() {
        return fabricEvents;
    }

    private final class ButtonView extends AbstractList<class_339> {
        private List<class_339> snapshot() {
            List<class_339> buttons = new ArrayList<>();
            for (class_364 child : children) {
                if (child instanceof class_339 widget) {
                    buttons.add(widget);
                }
            }
            return buttons;
        }

        @Override
        public class_339 get(int index) {
            return snapshot().get(index);
        }

        @Override
        public int size() {
            return snapshot().size();
        }

        @Override
        public void add(int index, class_339 widget) {
            List<class_339> buttons = snapshot();
            if (index == buttons.size()) {
                children.add(widget);
            } else {
                children.add(children.indexOf(buttons.get(index)), widget);
            }
        }

        @Override
        public class_339 remove(int index) {
            class_339 widget = snapshot().get(index);
            children.remove(widget);
            return widget;
        }

        @Override
        public class_339 set(int index, class_339 widget) {
            class_339 old = snapshot().get(index);
            children.set(children.indexOf(old), widget);
            return old;
        }
    }
}
