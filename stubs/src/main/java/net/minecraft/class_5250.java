// Stand-in for Minecraft's MutableText (net.minecraft.class_5250), for running the mod outside the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

/**
 * Content (a literal or a class_2588 translation), a style and sibling texts. getString() is the
 * content's string followed by each sibling's; a sibling's style is merged onto this text's style.
 */
public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(class_7417 content) {
        this.content = content;
    }

    static class_5250 literal(String text) {
        return new class_5250(new Literal(text == null ? "" : text));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        visit(class_2583.field_24360, (part, partStyle) -> out.append(part));
        return out.toString();
    }

    /** Walks every piece of the text in order with its style merged onto the parent's. */
    void visit(class_2583 parent, BiConsumer<String, class_2583> visitor) {
        class_2583 resolved = style.withParent(parent);
        String own = content instanceof class_2588 translatable ? translatable.translated()
                : content instanceof Literal literal ? literal.text() : "";
        if (!own.isEmpty()) {
            visitor.accept(own, resolved);
        }
        for (class_2561 sibling : siblings) {
            if (sibling instanceof class_5250 mutable) {
                mutable.visit(resolved, visitor);
            } else {
                // Any other kind of text gets only this text's resolved style; the game also
                // merges that sibling's own style.
                String text = sibling.getString();
                if (!text.isEmpty()) {
                    visitor.accept(text, resolved);
                }
            }
        }
    }

    @Override
    public class_7417 method_10851() {
        return content;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(content);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(literal(text));
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) {
            style = style.method_10977(formatting);
        }
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    /** The given style's set values win; unset ones keep this text's. */
    public class_5250 method_27696(class_2583 styleOverride) {
        style = styleOverride.withParent(style);
        return this;
    }

    private record Literal(String text) implements class_7417 {
    }
}
