/*
 * Reads lenient JSON by dropping a leading byte order mark and every comma whose next meaningful
 * character closes an object or array, then handing the text to Gson's JsonParser. It writes
 * objects back as pretty-printed JSON through a sibling temporary file. The comma pass walks the
 * text once and copies quoted strings and comments whole, so commas inside them survive.
 * readObject turns any read or parse failure into null, while writeObject passes I/O errors to its
 * caller.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Lenient JSON reading for the mod's hand-edited files: line and block comments (also {@code #}),
 * unquoted keys, single-quoted strings and trailing commas are accepted. Files are
 * written back as plain pretty-printed JSON. A "JSON-like" file name ends in {@code .json} or
 * {@code .json5}, in any letter case.
 */
public final class Json5Util {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private Json5Util() {
    }

    public static boolean isJsonLikeName(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Trimming first lets "a.json " count, and the lowercased copy lets "A.JSON5" match.
        String lower = fileName.trim().toLowerCase(Locale.ROOT);
        return lower.endsWith(".json") || lower.endsWith(".json5");
    }

    /** Removes one trailing {@code .json} or {@code .json5}; other names come back unchanged. */
    public static String stripJsonExtension(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json5")) {
            // The cut lengths 6 and 5 are the suffix lengths, and the original casing of the rest
            // is kept, so "Pack.JSON5" becomes "Pack".
            return name.substring(0, name.length() - 6);
        }
        if (lower.endsWith(".json")) {
            return name.substring(0, name.length() - 5);
        }
        return name;
    }

    /** Parses lenient JSON/JSON5 text; throws {@link JsonParseException} when it is not JSON. */
    public static JsonElement parse(String text) {
        if (text == null) {
            throw new JsonParseException("null text");
        }
        // Only a byte order mark at index 0 is removed, before the comma pass.
        String cleaned = removeTrailingCommas(text.startsWith("\uFEFF") ? text.substring(1) : text);
        return JsonParser.parseReader(new StringReader(cleaned));
    }

    /** The file's top-level object, or null when the file is missing, unreadable or not an object. */
    public static JsonObject readObject(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            JsonElement element = parse(Files.readString(file, StandardCharsets.UTF_8));
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Writes pretty JSON through a temporary file that then replaces the target. */
    public static void writeObject(Path file, JsonObject object) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file sits beside the target, e.g. "state.json.tmp", so the move stays
        // inside one directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(object), StandardCharsets.UTF_8);
        try {
            // An atomic replace leaves readers with the old or the new content, never a
            // half-written file; where atomic moves are refused, a plain replacing move is used.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Example: {"a":[1,2,],} becomes {"a":[1,2]}, while the comma in "x,]" is kept because the
     * whole string is copied first.
     */
    private static String removeTrailingCommas(String text) {
        StringBuilder out = new StringBuilder(text.length());
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                int end = skipString(text, i);
                out.append(text, i, end);
                i = end;
            } else if (isCommentStart(text, i)) {
                int end = skipComment(text, i);
                out.append(text, i, end);
                i = end;
            } else if (c == ',') {
                // Blanks and comments between the comma and the bracket are looked through, so "1,
                // // last\n]" also loses its comma; only the comma is skipped, and the text after
                // it is copied on later passes.
                int j = skipBlanksAndComments(text, i + 1);
                if (j < n && (text.charAt(j) == '}' || text.charAt(j) == ']')) {
                    i++;
                    continue;
                }
                out.append(c);
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * Returns the index just past the closing quote. A backslash skips the escaped character so \"
     * does not end the string, and an unterminated string runs to the end of the text; the min
     * clamps a final backslash that steps past it.
     */
    private static int skipString(String text, int start) {
        char quote = text.charAt(start);
        int i = start + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\\') {
                i += 2;
                continue;
            }
            i++;
            if (c == quote) {
                break;
            }
        }
        return Math.min(i, text.length());
    }

    private static boolean isCommentStart(String text, int i) {
        char c = text.charAt(i);
        if (c == '#') {
            return true;
        }
        return c == '/' && i + 1 < text.length() && (text.charAt(i + 1) == '/' || text.charAt(i + 1) == '*');
    }

    private static int skipComment(String text, int start) {
        // start + 1 exists here because isCommentStart accepts '/' only when another character
        // follows it.
        if (text.charAt(start) == '/' && text.charAt(start + 1) == '*') {
            int end = text.indexOf("*/", start + 2);
            return end < 0 ? text.length() : end + 2;
        }
        int end = text.indexOf('\n', start);
        // A line comment ends before its newline, so the newline is copied as ordinary text, and
        // an unclosed block comment runs to the end.
        return end < 0 ? text.length() : end;
    }

    private static int skipBlanksAndComments(String text, int start) {
        int i = start;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
            } else if (isCommentStart(text, i)) {
                i = skipComment(text, i);
            } else {
                break;
            }
        }
        return i;
    }
}
