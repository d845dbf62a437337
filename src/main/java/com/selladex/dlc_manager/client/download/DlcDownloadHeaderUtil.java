/*
 * Pulls a download file name out of a Content-Disposition header. The header is split into
 * semicolon-separated parameters while respecting quoted strings, the plain filename is unquoted,
 * and filename* is percent-decoded with its declared charset. Both candidates then go through
 * DlcDownloadUtil.sanitizeFileName, and the plain name is used only when the extended one yields
 * null.
 */
package com.selladex.dlc_manager.client.download;

import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the file name a server offers in its Content-Disposition header: {@code filename*=}
 * (RFC 5987, e.g. {@code UTF-8''na%C3%AFve.zip}) wins over {@code filename=}.
 */
public final class DlcDownloadHeaderUtil {
    private DlcDownloadHeaderUtil() {
    }

    /** The sanitised name from Content-Disposition, or null when the header is absent or names nothing. */
    public static String extractFileNameFromHeaders(HttpURLConnection conn) {
        if (conn == null) {
            return null;
        }
        return fileNameFromDisposition(conn.getHeaderField("Content-Disposition"));
    }

    /**
     * Example: for attachment; filename="a b.zip"; filename*=UTF-8''a%20b.zip the three parts are
     * "attachment", filename and filename*; the extended value decodes to "a b.zip" and is
     * returned if it sanitises to non-null. If a key appears twice, the later occurrence
     * overwrites the earlier one.
     */
    static String fileNameFromDisposition(String header) {
        if (header == null || header.isBlank()) {
            return null;
        }
        String plain = null;
        String extended = null;
        for (String part : splitParams(header)) {
            int eq = part.indexOf('=');
            // Skips parts with no '=' such as the disposition type "attachment", and parts whose
            // key would be empty (leading '=').
            if (eq <= 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = part.substring(eq + 1).trim();
            if (key.equals("filename*")) {
                extended = decodeExtended(value);
            } else if (key.equals("filename")) {
                plain = unquote(value);
            }
        }
        String name = DlcDownloadUtil.sanitizeFileName(extended);
        return name != null ? name : DlcDownloadUtil.sanitizeFileName(plain);
    }

    /**
     * Quote characters toggle the quoted state but are still copied into the part, so unquote can
     * strip them later. A backslash inside quotes is copied together with the next character, so
     * an escaped quote neither ends the quoted section nor splits on a following ';'. The final
     * part is always added, even when empty.
     */
    private static java.util.List<String> splitParams(String header) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < header.length(); i++) {
            char c = header.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && quoted && i + 1 < header.length()) {
                current.append(c).append(header.charAt(++i));
                continue;
            }
            if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        parts.add(current.toString());
        return parts;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            // Drops backslash escapes inside the quotes, so \" becomes " and \\ becomes \.
            return value.substring(1, value.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return value;
    }

    /**
     * Expects the charset'language'value form; without two apostrophes the parameter is ignored.
     * An empty charset means UTF-8. '+' is re-encoded as %2B so URLDecoder keeps a literal plus
     * instead of turning it into a space. An unknown charset name or a bad percent escape throws a
     * runtime exception, which yields null so the plain filename is used.
     */
    private static String decodeExtended(String value) {
        String raw = unquote(value);
        int first = raw.indexOf('\'');
        int second = first < 0 ? -1 : raw.indexOf('\'', first + 1);
        if (second < 0) {
            return null;
        }
        Charset charset = StandardCharsets.UTF_8;
        try {
            String name = raw.substring(0, first).trim();
            if (!name.isEmpty()) {
                charset = Charset.forName(name);
            }
            return URLDecoder.decode(raw.substring(second + 1).replace("+", "%2B"), charset);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
