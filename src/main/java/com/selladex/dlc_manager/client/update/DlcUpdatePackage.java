/*
 * Reads an update zip into a fixed record of its parsed manifest, the relative paths stored under
 * files/, and the SHA-1 of the whole zip. Repeat requests for an unchanged zip come from a static
 * cache. The version accessors turn the manifest's version block into "base+dlc" markers. A blank
 * new half falls back to the old half, so a package that names only a new DLC version keeps its
 * base. Those accessors read the manifest without a null check, so callers test hasVersion first,
 * as scanPackages and the service's validators do.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonElement;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.Json5Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One update package: a zip holding the manifest {@code dlc_update.json} and, under {@code files/},
 * the files it writes into the DLC root. Parsed packages are cached by path, size and
 * modification time, so rescanning the update folder on the render thread stays cheap.
 */
public class DlcUpdatePackage {
    /**
     * Entries below this prefix are the payload, and stripping it leaves a path relative to the
     * DLC root: "files/data/a.json" becomes "data/a.json". applyOne finds entries again by this
     * same prefix plus the stored path.
     */
    static final String FILES_PREFIX = "files/";
    /**
     * The key holds the size and modification millis, so a zip that is replaced or rewritten under
     * the same name gets a new key and is parsed again.
     */
    private static final Map<String, DlcUpdatePackage> CACHE = new ConcurrentHashMap<>();

    private final Path zip;
    private final DlcUpdateManifest manifest;
    private final List<String> files;
    private final String sha1;

    private DlcUpdatePackage(Path zip, DlcUpdateManifest manifest, List<String> files, String sha1) {
        this.zip = zip;
        this.manifest = manifest;
        this.files = files;
        this.sha1 = sha1;
    }

    /** The package, with a null manifest when the zip has none or it is not JSON; null when the zip cannot be read. */
    public static DlcUpdatePackage fromZip(Path zip) {
        if (zip == null || !Files.isRegularFile(zip)) {
            return null;
        }
        String key;
        try {
            // The key is the normalised absolute path, the size in bytes and the modification
            // millis, joined by "|". A size or timestamp that cannot be read makes the zip count
            // as unreadable.
            key = zip.toAbsolutePath().normalize() + "|" + Files.size(zip) + "|" + Files.getLastModifiedTime(zip).toMillis();
        } catch (IOException e) {
            return null;
        }
        DlcUpdatePackage cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        DlcUpdateManifest manifest = null;
        List<String> files = new ArrayList<>();
        // Entry names are decoded as UTF-8. An IOException from opening or listing the zip sends
        // fromZip to return null below.
        try (ZipFile zipFile = new ZipFile(zip.toFile(), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Backslashes become '/' so zips written with Windows separators still match the
                // prefix.
                String name = entry.getName().replace('\\', '/');
                // Directory entries and the bare "files/" entry are skipped, so every stored path
                // names at least one character.
                if (!entry.isDirectory() && name.startsWith(FILES_PREFIX) && name.length() > FILES_PREFIX.length()) {
                    files.add(name.substring(FILES_PREFIX.length()));
                }
            }
            ZipEntry manifestEntry = zipFile.getEntry(DlcUpdateManifest.ENTRY_NAME);
            if (manifestEntry != null) {
                try (InputStream in = zipFile.getInputStream(manifestEntry)) {
                    // The manifest bytes are decoded as UTF-8 before parsing. A result that is not
                    // a JSON object leaves the manifest null.
                    JsonElement json = Json5Util.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (json != null && json.isJsonObject()) {
                        manifest = DlcUpdateManifest.parse(json.getAsJsonObject());
                    }
                } catch (RuntimeException ignored) {
                }
            }
        } catch (IOException e) {
            return null;
        }
        DlcUpdatePackage pkg = new DlcUpdatePackage(zip, manifest, Collections.unmodifiableList(files),
                DlcDownloadUtil.computeHashHex(zip, "SHA-1"));
        CACHE.put(key, pkg);
        return pkg;
    }

    public DlcUpdateManifest getManifest() {
        return manifest;
    }

    /** The step this package makes, with its changelog, as a not yet applied meta; null without a version. */
    public DlcUpdateMeta toMeta() {
        return hasVersion() ? DlcUpdateMeta.of(this) : null;
    }

    Path getZip() {
        return zip;
    }

    List<String> getFiles() {
        return files;
    }

    String getSha1() {
        // A missing hash is reported as the empty string, so set lookups and hashCode in the
        // service never meet null.
        return sha1 == null ? "" : sha1;
    }

    boolean hasVersion() {
        // Every marker accessor below dereferences the manifest version, so this must be true
        // before they are called.
        return manifest != null && manifest.getVersion() != null;
    }

    String sourceBase() {
        return DlcUpdateVersion.safe(manifest.getVersion().getBase());
    }

    String sourceDlc() {
        return DlcUpdateVersion.safe(manifest.getVersion().getDlcOld());
    }

    String targetBase() {
        String value = manifest.getVersion().getBaseNew();
        // Example: base "1.0", blank baseNew → target base "1.0"; baseNew "1.1" → "1.1".
        return value.isBlank() ? sourceBase() : DlcUpdateVersion.safe(value);
    }

    String targetDlc() {
        String value = manifest.getVersion().getDlcNew();
        return value.isBlank() ? sourceDlc() : DlcUpdateVersion.safe(value);
    }

    String sourceMarker() {
        return DlcUpdateVersion.marker(sourceBase(), sourceDlc());
    }

    String targetMarker() {
        return DlcUpdateVersion.marker(targetBase(), targetDlc());
    }
}
