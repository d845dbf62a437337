// Stand-in for Minecraft's Style (net.minecraft.class_2583), for running the mod outside the game.
package net.minecraft;

/**
 * Immutable: colour, bold, italic, underlined, strikethrough, click event and insertion, each possibly
 * unset (null). Every {@code with} method returns a copy.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final class_2558 clickEvent;
    private final String insertion;

    private class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            class_2558 clickEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.clickEvent = clickEvent;
        this.insertion = insertion;
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, clickEvent, insertion);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, underlined, strikethrough, clickEvent, insertion);
    }

    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(color, bold, italic, underlined, strikethrough, clickEvent, insertion);
    }

    public class_2583 method_36140(Boolean strikethrough) {
        return new class_2583(color, bold, italic, underlined, strikethrough, clickEvent, insertion);
    }

    /** A colour constant sets the colour; bold and italic set those flags. */
    public class_2583 method_10977(class_124 formatting) {
        if (formatting == class_124.field_1067) {
            return method_10982(true);
        }
        if (formatting == class_124.field_1056) {
            return method_10978(true);
        }
        return method_36139(formatting.rgb());
    }

    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, clickEvent, insertion);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, clickEvent, insertion);
    }

    public class_2583 method_10975(String insertion) {
        return new class_2583(color, bold, italic, underlined, strikethrough, clickEvent, insertion);
    }

    public class_2558 method_10970() {
        return clickEvent;
    }

    public String method_10955() {
        return insertion;
    }

    /** This style's set values, the parent's for the unset ones. */
    class_2583 withParent(class_2583 parent) {
        // Every with method here builds a new object even when the value is unchanged, whereas
        // Minecraft's Style returns itself then, so an all-unset copy is not == field_24360 and
        // gets merged field by field.
        if (parent == null || parent == field_24360) {
            return this;
        }
        if (this == field_24360) {
            return parent;
        }
        return new class_2583(
                color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                clickEvent != null ? clickEvent : parent.clickEvent,
                insertion != null ? insertion : parent.insertion);
    }
}
