// Stand-in for Minecraft's TextFieldWidget (net.minecraft.class_342), for running the mod outside the game.
package net.minecraft;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * A one-line text field. Typing and editing keys work only while it is visible, active and focused.
 * Keys: Backspace 259, Delete 261, Right 262, Left 263, Home 268, End 269, Ctrl+V 86 (paste the
 * clipboard), Ctrl+C 67 (copy the whole text; there is no selection).
 * Text longer than the maximum length (default 32) is cut; the predicate rejects whole edits.
 */
public class class_342 extends class_339 {
    private static final int CONTROL = 2;

    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private Predicate<String> predicate = Objects::nonNull;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 narration) {
        super(x, y, width, height, narration);
        this.font = font;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
        }
    }

    public void method_1852(String value) {
        if (!predicate.test(value)) {
            return;
        }
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = text.length();
    }

    public String method_1882() {
        return text;
    }

    public void method_1890(Predicate<String> predicate) {
        this.predicate = predicate;
    }

    private boolean editable() {
        return field_22764 && field_22763 && method_25370();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!editable() || chr < 32 || chr == 127 || chr == '\u00a7') {
            return false;
        }
        insert(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!editable()) {
            return false;
        }
        boolean control = (modifiers & CONTROL) != 0;
        switch (keyCode) {
            // Backspace and Delete always remove one character in this stub, while the game's
            // field deletes a whole word with Ctrl held and removes the selection when there is
            // one.
            case 259 -> {
                if (cursor > 0) {
                    replace(cursor - 1, cursor, "");
                }
                return true;
            }
            case 261 -> {
                if (cursor < text.length()) {
                    replace(cursor, cursor + 1, "");
                }
                return true;
            }
            case 262 -> {
                cursor = Math.min(text.length(), cursor + 1);
                return true;
            }
            case 263 -> {
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case 268 -> {
                cursor = 0;
                return true;
            }
            case 269 -> {
                cursor = text.length();
                return true;
            }
            case 86 -> {
                if (!control) {
                    return false;
                }
                insert(class_310.method_1551().field_1774.method_1460());
                return true;
            }
            // Ctrl+C copies the whole text here because this stub keeps no selection, while the
            // game's field copies only the selected text and also handles Ctrl+A and Ctrl+X, which
            // return false here.
            case 67 -> {
                if (!control) {
                    return false;
                }
                class_310.method_1551().field_1774.method_1455(text);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void insert(String value) {
        StringBuilder clean = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c >= 32 && c != 127 && c != '\u00a7') {
                clean.append(c);
            }
        }
        int room = maxLength - text.length();
        if (room <= 0) {
            return;
        }
        String part = clean.length() > room ? clean.substring(0, room) : clean.toString();
        replace(cursor, cursor, part);
    }

    private void replace(int start, int end, String value) {
        String next = text.substring(0, start) + value + text.substring(end);
        if (!predicate.test(next)) {
            return;
        }
        text = next;
        cursor = start + value.length();
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        int offset = (int) mouseX - (method_46426() + 4);
        int position = 0;
        int width = 0;
        while (position < text.length()) {
            int next = width + font.method_1727(text.substring(position, position + 1));
            if (next > offset) {
                break;
            }
            width = next;
            position++;
        }
        cursor = position;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(), method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + method_25368() - 1, y + method_25364() - 1, 0xFF000000);
        // The whole text is drawn from the left padding with no scrolling and no cursor, unlike
        // the game's field.
        context.method_51433(font, text, x + 4, y + (method_25364() - 8) / 2, field_22763 ? 0xE0E0E0 : 0x707070, true);
    }
}
