/*
 * Forwards required-DLC queries and updates to DlcRequiredRuntime. tryShowFromTitle is the only
 * method with its own logic: it polls missing downloads for the title prompt and opens a
 * DlcRequiredDownloadScreen over the parent when the list is non-empty. Every other method is a
 * one-line pass-through with the same arguments and result, so behaviour changes belong in the
 * runtime.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_437;

public final class DlcRequiredManager {
    private DlcRequiredManager() {
    }

    public static boolean tryShowFromTitle(class_437 parent) {
        List<DlcRequiredEntry> missing = DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt();
        // With nothing missing it returns false and leaves the current screen alone. True means
        // the download screen has been opened.
        if (missing.isEmpty()) {
            return false;
        }
        class_310.method_1551().method_1507(new DlcRequiredDownloadScreen(parent, missing));
        return true;
    }

    /**
     * The marker methods, markPrompted and markSkipped plus the three has checks, forward directly
     * to the runtime's marker state.
     */
    public static void markPrompted() {
        DlcRequiredRuntime.markPrompted();
    }

    public static void markSkipped() {
        DlcRequiredRuntime.markSkipped();
    }

    public static boolean hasSkipMarker() {
        return DlcRequiredRuntime.hasSkipMarker();
    }

    public static boolean hasForceMarker() {
        return DlcRequiredRuntime.hasForceMarker();
    }

    public static boolean hasForceRestartMarker() {
        return DlcRequiredRuntime.hasForceRestartMarker();
    }

    /**
     * The runtime offers two loaders, loadEntries and loadAllEntries. The facade returns each
     * one's list unchanged.
     */
    public static List<DlcRequiredEntry> loadEntries() {
        return DlcRequiredRuntime.loadEntries();
    }

    public static List<DlcRequiredEntry> loadAllEntries() {
        return DlcRequiredRuntime.loadAllEntries();
    }

    /**
     * buildIndex and buildDependents both take the entry list they are given. Callers usually pass
     * a list from one of the loaders above.
     */
    public static Map<String, DlcRequiredEntry> buildIndex(List<DlcRequiredEntry> entries) {
        return DlcRequiredRuntime.buildIndex(entries);
    }

    public static Map<String, Set<String>> buildDependents(List<DlcRequiredEntry> entries) {
        return DlcRequiredRuntime.buildDependents(entries);
    }

    public static List<DlcRequiredEntry> collectDependencies(List<DlcRequiredEntry> roots) {
        return DlcRequiredRuntime.collectDependencies(roots);
    }

    /**
     * The has and collect methods come in pairs: plain missing downloads, the prompt variant, and
     * missing-or-apply. In each pair the has form returns a boolean and the collect form returns
     * the matching entries.
     */
    public static boolean hasMissingDownloads() {
        return DlcRequiredRuntime.hasMissingDownloads();
    }

    public static boolean hasMissingDownloadsForPrompt() {
        return DlcRequiredRuntime.hasMissingDownloadsForPrompt();
    }

    public static boolean hasMissingOrApply() {
        return DlcRequiredRuntime.hasMissingOrApply();
    }

    public static List<DlcRequiredEntry> collectMissingDownloads() {
        return DlcRequiredRuntime.collectMissingDownloads();
    }

    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        return DlcRequiredRuntime.collectMissingDownloadsForPrompt();
    }

    public static List<DlcRequiredEntry> collectMissingOrApply() {
        return DlcRequiredRuntime.collectMissingOrApply();
    }

    public static boolean hasMissingAppliedTargets() {
        return DlcRequiredRuntime.hasMissingAppliedTargets();
    }

    public static boolean entryNeedsApply(DlcRequiredEntry entry) {
        return DlcRequiredRuntime.entryNeedsApply(entry);
    }

    public static String guessFileName(DlcRequiredEntry entry) {
        return DlcRequiredRuntime.guessFileName(entry);
    }

    /**
     * ensureFileNameKey and updateFileNameKey are separate runtime calls. Pick the one whose
     * runtime behaviour is wanted, because the facade adds no checks of its own.
     */
    public static void ensureFileNameKey(DlcRequiredEntry entry, String fileName) {
        DlcRequiredRuntime.ensureFileNameKey(entry, fileName);
    }

    public static void updateFileNameKey(DlcRequiredEntry entry, String fileName) {
        DlcRequiredRuntime.updateFileNameKey(entry, fileName);
    }

    public static void updateUserRemoved(DlcRequiredEntry entry, boolean userRemoved) {
        DlcRequiredRuntime.updateUserRemoved(entry, userRemoved);
    }
}
