// Stand-in for Minecraft's ClickEvent (net.minecraft.class_2558), for running the mod outside the game.
package net.minecraft;

/** What clicking a piece of text does: an action and its value (for open-URL, the URL). */
public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    public class_2559 method_10845() {
        return action;
    }

    public String method_10844() {
        return value;
    }

    public enum class_2559 {
        field_11749
    }
}
