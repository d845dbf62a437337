package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;

import org.slf4j.Logger;

/**
 * The installed version of a DLC root: the pack ("base") version, the DLC version and the
 * "base+dlc" marker of the last changelog the user confirmed. Kept in {@code <dlcRoot>/dlc_version.json}
 * with the keys {@code base}, {@code dlc} and {@code changelogShown} (read case-insensitively,
 * JSON5 allowed). A missing file reads as blank values, which callers treat as "1.0.0".
 */
public class DlcUpdateVersion {
    static final String FILE_NAME = "dlc_version.json";
    private static final Logger LOGGER = LogUtils.getLogger();

    private String base = "";
    private String dlc = "";
    private String changelogShown = "";

    public static DlcUpdateVersion load(Path dlcRoot) {
        DlcUpdateVersion version = new DlcUpdateVersion();
        if (dlcRoot == null) {
            return version;
        }
        // A null result leaves all three values blank.
        JsonObject json = Json5Util.readObject(dlcRoot.resolve(FILE_NAME));
        if (json != null) {
            version.base = readString(json, "base");
            version.dlc = readString(json, "dlc");
            version.changelogShown = readString(json, "changelogShown");
        }
        return version;
    }

    public void save(Path dlcRoot) {
        if (dlcRoot == null) {
            return;
        }
        JsonObject json = new JsonObject();
        // Null fields are written as "", so the file always holds all three keys.
        json.addProperty("base", base == null ? "" : base);
        json.addProperty("dlc", dlc == null ? "" : dlc);
        json.addProperty("changelogShown", changelogShown == null ? "" : changelogShown);
        try {
            Json5Util.writeObject(dlcRoot.resolve(FILE_NAME), json);
        } catch (IOException e) {
            // A failed write is only logged. The caller gets no signal and memory keeps the
            // unsaved values.
            LOGGER.warn("[dlc-manager] could not save {}: {}", dlcRoot.resolve(FILE_NAME), e.toString());
        }
    }

    public String getBase() {
        return base;
    }

    public String getDlc() {
        return dlc;
    }

    public String getChangelogShown() {
        return changelogShown;
    }

    public void setChangelogShown(String changelogShown) {
        this.changelogShown = changelogShown == null ? "" : changelogShown;
    }

    void set(String base, String dlc) {
        this.base = safe(base);
        this.dlc = safe(dlc);
    }

    /** Null or blank becomes "1.0.0", anything else is trimmed. */
    static String safe(String version) {
        return version == null || version.isBlank() ? "1.0.0" : version.trim();
    }

    /** The "base+dlc" marker, both halves through {@link #safe}. */
    static String marker(String base, String dlc) {
        return safe(base) + "+" + safe(dlc);
    }

    /**
     * Compares dotted versions part by part (split on '.', '-', '+', '_'); numeric parts compare as
     * numbers, others case-insensitively, missing parts count as "0". A leading 'v' is ignored.
     */
    public static int compareVersions(String a, String b) {
        // Both sides go through safe first, so null or blank compares as "1.0.0". Examples:
        // "v1.10" beats "1.9" because 10 > 9, and "1.0" equals "1" because the missing part counts
        // as "0".
        String[] left = strip(safe(a)).split("[.\\-+_]");
        String[] right = strip(safe(b)).split("[.\\-+_]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String x = i < left.length ? left[i] : "0";
            String y = i < right.length ? right[i] : "0";
            boolean xNum = x.matches("\\d+");
            boolean yNum = y.matches("\\d+");
            int cmp;
            if (xNum && yNum) {
                // BigInteger keeps very long number parts from overflowing, and makes "01" equal
                // "1".
                cmp = new BigInteger(x).compareTo(new BigInteger(y));
            } else if (xNum != yNum) {
                // A numeric part ranks above a text part. So "1.0" beats "1.0-beta", because the
                // padded "0" is compared with "beta".
                cmp = xNum ? 1 : -1;
            } else {
                cmp = x.compareToIgnoreCase(y);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /** Compares (base, dlc) pairs: base first, then dlc. */
    static int comparePairs(String baseA, String dlcA, String baseB, String dlcB) {
        int cmp = compareVersions(baseA, baseB);
        return cmp != 0 ? cmp : compareVersions(dlcA, dlcB);
    }

    private static String strip(String version) {
        // The prefix is dropped only before a digit, so "vanilla" and a lone "v" are compared as
        // text.
        return (version.startsWith("v") || version.startsWith("V")) && version.length() > 1 && Character.isDigit(version.charAt(1))
                ? version.substring(1) : version;
    }

    private static String readString(JsonObject json, String key) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(json, key);
        // Objects, arrays and JSON null all read as blank, like a missing key.
        return element != null && element.isJsonPrimitive() ? element.getAsString().trim() : "";
    }
}
