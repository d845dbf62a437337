package com.selladex.dlc_manager.client.download;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Pure helpers for download file names, hashes and API base URLs. A file name is usable when, after path parts,
 * control characters and the characters {@code <>:"/\|?*} are dropped, something other than dots
 * and spaces is left.
 */
public final class DlcDownloadUtil {
    private DlcDownloadUtil() {
    }

    /** Null for null, blank or unusable input; otherwise the last path part with illegal characters replaced by '_'. */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        String value = name.trim();
        // Both separators count, so Windows and Unix paths lose their directory: "a/b\c.txt" gives
        // "c.txt".
        int slash = Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\'));
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Control characters, DEL and the characters Windows forbids in names are replaced.
            // Slashes cannot reach this point after the cut above.
            if (c < 0x20 || c == 0x7F || "<>:\"|?*".indexOf(c) >= 0) {
                out.append('_');
            } else {
                out.append(c);
            }
        }
        // Trimmed again because the cut can expose spaces, as in "dir/ x.txt".
        String result = out.toString().trim();
        // Trailing dots and spaces are all removed: "report. ." gives "report".
        while (result.endsWith(".") || result.endsWith(" ")) {
            result = result.substring(0, result.length() - 1);
        }
        // A result made only of underscores had nothing usable left. This also rejects a name that
        // was only underscores to begin with.
        if (result.isEmpty() || result.replace("_", "").isEmpty()) {
            return null;
        }
        return result;
    }

    /** The last path segment of the URL, decoded, without query or fragment; null when there is none. */
    public static String extractFileNameFromUrl(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        // Query and fragment are cut before parsing, so '?' and '#' never reach the path.
        String path = stripQuery(url.trim());
        try {
            // URI.create throws on characters such as spaces. The stripped string is then used as
            // the path.
            URI uri = URI.create(path);
            if (uri.getRawPath() != null) {
                // The raw path keeps percent escapes, so decoding happens only once, below. A bare
                // host gives an empty path and so null.
                path = uri.getRawPath();
            }
        } catch (IllegalArgumentException ignored) {
        }
        int slash = path.lastIndexOf('/');
        String last = slash >= 0 ? path.substring(slash + 1) : path;
        if (last.isBlank()) {
            return null;
        }
        try {
            // '+' is escaped first so it stays a literal plus instead of becoming a space:
            // "a+b%20c.zip" gives "a+b c.zip". A malformed escape such as "%zz" throws, and the
            // segment is kept undecoded.
            last = URLDecoder.decode(last.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        return last.isBlank() ? null : last;
    }

    /** Drops everything from the first '?' or '#'. */
    public static String stripQuery(String value) {
        if (value == null) {
            return null;
        }
        int cut = value.length();
        int query = value.indexOf('?');
        int fragment = value.indexOf('#');
        if (query >= 0) {
            cut = query;
        }
        // Whichever of '?' and '#' comes first wins: "a#b?c" gives "a".
        if (fragment >= 0 && fragment < cut) {
            cut = fragment;
        }
        return value.substring(0, cut);
    }

    /** True for a plain name (no path parts, nothing sanitising would change) with an extension of 1 to 10 letters or digits. */
    public static boolean isLikelyFileName(String name) {
        if (name == null || name.isBlank()) {
            return false;
        }
        String trimmed = name.trim();
        // Equality with the sanitised form means no character would be replaced or trimmed.
        if (!trimmed.equals(sanitizeFileName(trimmed)) || trimmed.contains("/") || trimmed.contains("\\")) {
            return false;
        }
        int dot = trimmed.lastIndexOf('.');
        // A leading dot (".zip") or a trailing dot leaves no usable extension.
        if (dot <= 0 || dot == trimmed.length() - 1) {
            return false;
        }
        String ext = trimmed.substring(dot + 1);
        // Any Unicode letter or digit counts. "archive.tar.gz" is checked on "gz".
        return ext.length() <= 10 && ext.chars().allMatch(Character::isLetterOrDigit);
    }

    /** The system property's value (else the fallback), trimmed and without trailing slashes. */
    public static String baseUrl(String property, String fallback) {
        String base = System.getProperty(property);
        // fallback must be non-null whenever the property is unset or blank.
        if (base == null || base.isBlank()) {
            base = fallback;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /** Lower-case hex digest of the file with the given MessageDigest algorithm, or null on any failure. */
    public static String computeHashHex(Path file, String algorithm) {
        byte[] digest = digest(file, algorithm);
        return digest == null ? null : HexFormat.of().formatHex(digest);
    }

    /** Base64 of the raw MD5 digest (the Content-MD5 form), or null on any failure. */
    public static String computeMd5Base64(Path file) {
        byte[] digest = digest(file, "MD5");
        return digest == null ? null : Base64.getEncoder().encodeToString(digest);
    }

    /** Trimmed, whitespace removed, and a leading "algorithm:" label (e.g. "sha256:") dropped; "" for null. */
    public static String normalizeHash(String hash) {
        if (hash == null) {
            return "";
        }
        // All whitespace goes, including whitespace inside, so a hash split over lines is joined.
        String value = hash.replaceAll("\\s+", "");
        int colon = value.indexOf(':');
        // Only a label of "sha" or "md" followed by digits or dashes is dropped: "SHA-256:ab"
        // gives "ab", but "blake3:ab" stays. A leading colon is kept.
        if (colon > 0 && value.substring(0, colon).toLowerCase(Locale.ROOT).matches("(sha|md)[-0-9]*")) {
            value = value.substring(colon + 1);
        }
        return value;
    }

    private static byte[] digest(Path file, String algorithm) {
        if (file == null || algorithm == null || algorithm.isBlank()) {
            return null;
        }
        // The file is opened and the algorithm looked up inside the try. A missing file, a read
        // error and an unknown algorithm name therefore all end as null.
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm.trim());
            byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns -1 at the end of the file. With a non-empty buffer it does not return
            // 0.
            while ((read = in.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }
}
