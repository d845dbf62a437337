/*
 * Holds the preset list, the enabled set and the statuses as static state shared by all methods,
 * and every public method is synchronized on the class. reload rebuilds the list and, only on the
 * first call after start or clearAll, the saved state; updateEntryStatuses then copies STATUS onto
 * the entries and refreshBlocks recomputes the blockers. setPresetEnabled and
 * applyOverridesToRuntime run applyPass, which turns the enabled presets into DLC overrides and
 * remembers them in PUSHED_ON and APPLIED_DISABLE so that a later pass or restoreEnabledPresets
 * can undo them. applyPass, refreshBlocks and getPresetStatus each build a fresh Resolver, so
 * references are expanded against the current list.
 */
package com.selladex.dlc_manager.client.preset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.remote.DlcDefinitionFiles;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Presets of every DLC root ({@code <dlcRoot>/preset/}, keys in {@link DlcPresetEntry}) and which
 * of them are enabled. The enabled set and the statuses are read from
 * {@code <first dlcRoot>/preset/_state.json} ({@code {"enabled": [ids], "status": {id: "ON"|"PART"|"OFF"}}})
 * on the first load of a session, changed in memory by the preset manager, restored from the
 * snapshot when the manager is left without Apply (the DLC the presets touched going back to
 * their baseline), and written back on Apply (the sync methods).
 *
 * <p>Applying pushes overrides into {@link DlcRuntimeState}: every enabled preset enables the DLC
 * its {@code enable} tokens resolve to (for a PART preset, and for a DLC a preset already switched
 * on this session, only while it still is on, so the user's own changes are kept) and disables its
 * {@code conflicts}; the conflicts of the DLC being enabled and everything depending on a disabled
 * DLC are disabled too, and disabling wins. A DLC no enabled preset wants any more is switched
 * off if a preset had switched it on (turning a preset off turns its DLC off), and goes back to
 * its baseline if a preset had disabled it. Tokens naming a preset (by id, case-insensitively by
 * id or file name, unless a DLC has that identifier; or with the prefix {@code preset:}) stand for
 * that preset's own lists; cycles give nothing. A DLC is blocked while an enabled preset disables it; a preset is blocked while it is
 * off and an enabled preset conflicts with it, either way.
 */
public final class DlcPresetRuntimeState {
    private static final String PRESET_FOLDER = "preset";
    private static final String STATE_FILE = "_state.json";
    private static final String PRESET_REF_PREFIX = "preset:";

    /**
     * Replaced as a whole by reload and clearAll, never changed in place; it holds presets from
     * every root, so two files may share an id, and then the first one loaded wins in findPreset
     * and in Resolver.
     */
    private static List<DlcPresetEntry> presets = List.of();
    /**
     * Insertion order decides which preset's token wins in applyPass's putIfAbsent maps and the
     * order of the blocker names.
     */
    private static final Set<String> ENABLED = new LinkedHashSet<>();
    /**
     * Keyed by preset id; updateEntryStatuses keeps it in step with the entries, and it may also
     * hold ids with no loaded preset.
     */
    private static final Map<String, DlcPresetStatus> STATUS = new HashMap<>();
    /**
     * Normalized DLC key to the original token, for DLC a pass switched on; a key in here is only
     * enabled again while it is still on, and is switched off once no enabled preset wants it.
     */
    private static final Map<String, String> PUSHED_ON = new LinkedHashMap<>();
    /**
     * The whole disable map of the last pass, including tokens with no DLC, so the next pass knows
     * which DLC to return to their baseline.
     */
    private static final Map<String, String> APPLIED_DISABLE = new LinkedHashMap<>();
    /**
     * Normalized DLC key to the ids of the enabled presets whose conflicts, expanded by
     * dependents, contain it.
     */
    private static Map<String, List<String>> dlcBlockers = Map.of();
    /**
     * Id of a preset that is not enabled to the ids of the enabled presets that clash with it.
     */
    private static Map<String, List<String>> presetBlockers = Map.of();
    /**
     * Guards the read of _state.json so later reloads keep the in-memory changes.
     */
    private static boolean stateLoaded;

    private DlcPresetRuntimeState() {
    }

    public static synchronized void reload() {
        List<DlcPresetEntry> loaded = new ArrayList<>();
        for (Path root : DlcPathConfig.getDlcRoots()) {
            for (Path file : DlcDefinitionFiles.list(root.resolve(PRESET_FOLDER))) {
                JsonObject json = DlcDefinitionFiles.read(file);
                if (json != null) {
                    loaded.add(new DlcPresetEntry(file, json));
                }
            }
        }
        presets = Collections.unmodifiableList(loaded);
        // Only the first load reads the file; later reloads keep the unsaved enabled set and
        // statuses.
        if (!stateLoaded) {
            ENABLED.clear();
            ENABLED.addAll(readSavedEnabled());
            STATUS.clear();
            STATUS.putAll(readSavedStatus());
            stateLoaded = true;
        }
        Set<String> ids = new LinkedHashSet<>();
        for (DlcPresetEntry entry : presets) {
            ids.add(entry.getId());
        }
        // Enabled ids whose preset file is gone are dropped; their STATUS entries stay but are
        // never written.
        ENABLED.retainAll(ids);
        // reload calls only updateEntryStatuses and refreshBlocks, not applyPass, so loading
        // pushes no overrides.
        updateEntryStatuses();
        refreshBlocks();
    }

    public static synchronized void clearAll() {
        presets = List.of();
        ENABLED.clear();
        STATUS.clear();
        PUSHED_ON.clear();
        APPLIED_DISABLE.clear();
        dlcBlockers = Map.of();
        presetBlockers = Map.of();
        // Makes the next reload read _state.json again.
        stateLoaded = false;
    }

    public static synchronized List<DlcPresetEntry> getPresets() {
        return presets;
    }

    public static synchronized Set<String> getEnabledPresetIds() {
        // A copy, so callers can keep it as a snapshot for restoreEnabledPresets.
        return new LinkedHashSet<>(ENABLED);
    }

    public static synchronized boolean isPresetEnabled(String presetId) {
        return presetId != null && ENABLED.contains(presetId);
    }

    /** Turns a preset on (fully: status ON) or off, and pushes the resulting DLC overrides. */
    public static synchronized void setPresetEnabled(String presetId, boolean enabled) {
        // Ids that no loaded preset has are ignored, so nothing is pushed for them.
        if (presetId == null || findPreset(presetId) == null) {
            return;
        }
        if (enabled) {
            ENABLED.add(presetId);
            // A preset turned on by hand is fully ON, so applyPass pushes all of its enable
            // tokens, not only those still on.
            STATUS.put(presetId, DlcPresetStatus.ON);
        } else {
            ENABLED.remove(presetId);
            STATUS.put(presetId, DlcPresetStatus.OFF);
        }
        updateEntryStatuses();
        // Pushes at once; the state file is written only by the sync methods.
        applyPass();
    }

    public static synchronized boolean isPresetBlocked(String presetId) {
        // Only a preset that is off can be blocked; an enabled one stays usable even when it
        // clashes.
        return presetId != null && !ENABLED.contains(presetId) && presetBlockers.containsKey(presetId);
    }

    public static synchronized List<String> getPresetBlockerNames(String presetId, String lang) {
        // Null for enabled presets, which displayNames turns into an empty list.
        return displayNames(presetId == null || ENABLED.contains(presetId) ? null : presetBlockers.get(presetId), lang);
    }

    /** The live status: OFF when not enabled, ON when every DLC it names exists and is on, else PART. */
    public static synchronized DlcPresetStatus getPresetStatus(String presetId) {
        if (presetId == null || !ENABLED.contains(presetId) || findPreset(presetId) == null) {
            return DlcPresetStatus.OFF;
        }
        // A preset with no enable tokens, or whose references only cycle, has nothing to check and
        // is ON.
        for (String token : new Resolver().enable(presetId, new LinkedHashSet<>())) {
            DlcItem item = findItem(token);
            // A token naming no known DLC counts as not on, so e.g. enable ["a", "missing"] with a
            // on gives PART.
            if (item == null || !isOn(item)) {
                return DlcPresetStatus.PART;
            }
        }
        return DlcPresetStatus.ON;
    }

    /**
     * Puts the enabled set back to {@code snapshot}, with the statuses last written; the DLC the
     * presets touched go back to their baseline.
     */
    public static synchronized void restoreEnabledPresets(Set<String> snapshot) {
        // Keys pushed on and keys disabled may overlap; putAll keeps one token per key, the
        // disabled one.
        Map<String, String> touched = new LinkedHashMap<>(PUSHED_ON);
        touched.putAll(APPLIED_DISABLE);
        for (String token : touched.values()) {
            DlcItem item = findItem(token);
            if (item != null) {
                // Switched-on and disabled DLC alike get the value derived from
                // isBaselineDifferent, not simply off.
                push(item, !DlcRuntimeState.isBaselineDifferent(item.getId(), true));
            }
        }
        PUSHED_ON.clear();
        APPLIED_DISABLE.clear();
        ENABLED.clear();
        // A null snapshot leaves no preset enabled.
        if (snapshot != null) {
            ENABLED.addAll(snapshot);
        }
        STATUS.clear();
        // Statuses come from the file, so the in-memory changes since the last sync are dropped.
        STATUS.putAll(readSavedStatus());
        updateEntryStatuses();
        // applyPass is not run, so the snapshot's presets push no overrides until the next apply.
        refreshBlocks();
    }

    public static synchronized void applyOverridesToRuntime() {
        applyPass();
    }

    /** Records the live statuses and writes the enabled set and statuses. */
    public static synchronized void syncStatusFromRuntime() {
        for (DlcPresetEntry entry : presets) {
            // getPresetStatus gives OFF, ON or PART from the live DLC state, so this captures PART
            // when the user switched one of a preset's DLC off.
            STATUS.put(entry.getId(), getPresetStatus(entry.getId()));
        }
        updateEntryStatuses();
        writeState();
    }

    public static synchronized void syncStatusFromExternal(Map<String, DlcPresetStatus> byPresetId) {
        if (byPresetId != null) {
            for (Map.Entry<String, DlcPresetStatus> entry : byPresetId.entrySet()) {
                // Null ids or statuses are skipped, and presets not in the map keep their current
                // status.
                if (entry.getKey() != null && entry.getValue() != null) {
                    STATUS.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The statuses pass through updateEntryStatuses, so e.g. ON for a preset that is not
        // enabled is stored as OFF.
        updateEntryStatuses();
        writeState();
    }

    public static synchronized boolean isDlcBlocked(String itemIdentifier) {
        // Keys are lower-cased, so "MyDlc" and "mydlc" are looked up alike; a blank identifier is
        // never blocked.
        String key = normalize(itemIdentifier);
        return !key.isEmpty() && dlcBlockers.containsKey(key);
    }

    public static synchronized List<String> getDlcBlockerNames(String itemIdentifier, String lang) {
        return displayNames(dlcBlockers.get(normalize(itemIdentifier)), lang);
    }

    private static List<String> displayNames(List<String> presetIds, String lang) {
        List<String> names = new ArrayList<>();
        if (presetIds != null) {
            for (String id : presetIds) {
                DlcPresetEntry entry = findPreset(id);
                // An id with no loaded preset is shown as the id itself.
                names.add(entry == null ? id : entry.resolveDisplayName(lang));
            }
        }
        return names;
    }

    /**
     * Collects three maps keyed by normalized DLC identifier: wanted (every enable token), enable
     * (what to push on) and disable; then undoes earlier pushes that are no longer wanted before
     * pushing the new ones, so the pushes of this pass win.
     */
    private static void applyPass() {
        Resolver resolver = new Resolver();
        Map<String, String> wanted = new LinkedHashMap<>();
        Map<String, String> enable = new LinkedHashMap<>();
        Map<String, String> disable = new LinkedHashMap<>();
        for (String presetId : ENABLED) {
            // Enabled ids whose file disappeared contribute nothing.
            if (!resolver.byId.containsKey(presetId)) {
                continue;
            }
            // For PART presets only DLC still on are kept, so the user's own switch-offs stay.
            boolean partial = STATUS.get(presetId) == DlcPresetStatus.PART;
            for (String token : resolver.enable(presetId, new LinkedHashSet<>())) {
                String key = normalize(token);
                if (key.isEmpty()) {
                    continue;
                }
                // wanted counts every token even when it is not pushed, so a DLC that was switched
                // on and later turned off by the user stays in PUSHED_ON and is not switched off.
                wanted.putIfAbsent(key, token);
                // Example: preset P is PART with enable ["a", "b"], a on and b off; wanted gets a
                // and b, enable only a, and b stays off.
                if (partial || PUSHED_ON.containsKey(key)) {
                    DlcItem item = findItem(token);
                    if (item == null || !isOn(item)) {
                        continue;
                    }
                }
                enable.putIfAbsent(key, token);
            }
            // Preset references in conflicts become that preset's enable tokens, so conflicting
            // with preset Q disables Q's DLC.
            for (String token : resolver.conflicts(presetId)) {
                String key = normalize(token);
                if (!key.isEmpty()) {
                    disable.putIfAbsent(key, token);
                }
            }
        }
        for (String token : new ArrayList<>(enable.values())) {
            DlcItem item = findItem(token);
            if (item == null) {
                continue;
            }
            // Each DLC's own declared conflicts are disabled unless another enabled preset asks
            // for them.
            for (String conflict : item.getConflicts()) {
                String key = normalize(conflict);
                if (!key.isEmpty() && !enable.containsKey(key)) {
                    disable.putIfAbsent(key, conflict.trim());
                }
            }
        }
        // Dependents of every disabled DLC are added before the removal below, so they cannot be
        // enabled either.
        disable = expandByDependents(disable);
        // Disabling wins: a key both enabled and disabled is only disabled.
        enable.keySet().removeAll(disable.keySet());

        // Iterates a copy because entries are removed from PUSHED_ON inside the loop.
        for (Map.Entry<String, String> previous : new ArrayList<>(PUSHED_ON.entrySet())) {
            if (!wanted.containsKey(previous.getKey())) {
                PUSHED_ON.remove(previous.getKey());
                DlcItem item = findItem(previous.getValue());
                // A key that is also in disable is switched off further down, so it is not pushed
                // twice here.
                if (item != null && !disable.containsKey(previous.getKey())) {
                    push(item, false);
                }
            }
        }
        // A DLC disabled in the last pass that this pass neither enables nor disables goes back to
        // its baseline.
        for (Map.Entry<String, String> previous : APPLIED_DISABLE.entrySet()) {
            if (!enable.containsKey(previous.getKey()) && !disable.containsKey(previous.getKey())) {
                DlcItem item = findItem(previous.getValue());
                if (item != null) {
                    push(item, !DlcRuntimeState.isBaselineDifferent(item.getId(), true));
                }
            }
        }
        // Only tokens that find a DLC are recorded in PUSHED_ON, so unknown tokens are never
        // switched off later.
        for (Map.Entry<String, String> entry : enable.entrySet()) {
            DlcItem item = findItem(entry.getValue());
            if (item != null) {
                push(item, true);
                PUSHED_ON.put(entry.getKey(), entry.getValue());
            }
        }
        for (String token : disable.values()) {
            DlcItem item = findItem(token);
            if (item != null) {
                push(item, false);
            }
        }
        // The full map, unknown tokens included, replaces the previous one.
        APPLIED_DISABLE.clear();
        APPLIED_DISABLE.putAll(disable);
        refreshBlocks();
    }

    /** The given keys plus the identifiers of every DLC that depends on one of them, transitively. */
    private static Map<String, String> expandByDependents(Map<String, String> disabled) {
        // Breadth-first: each newly found dependent is queued too, and the containsKey check stops
        // an item from being added or queued twice, which also ends cycles.
        Map<String, String> expanded = new LinkedHashMap<>(disabled);
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        for (String token : disabled.values()) {
            DlcItem item = findItem(token);
            if (item != null) {
                queue.add(item);
            }
        }
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            for (DlcItem dependent : DlcRuntimeState.collectDependentsRecursive(current)) {
                if (dependent == null || dependent.getIdentifier() == null) {
                    continue;
                }
                String key = normalize(dependent.getIdentifier());
                if (!key.isEmpty() && !expanded.containsKey(key)) {
                    // The key is lower-cased for comparison, while the value keeps the
                    // identifier's own case for findItem.
                    expanded.put(key, dependent.getIdentifier().trim());
                    queue.add(dependent);
                }
            }
        }
        return expanded;
    }

    /**
     * Computes conflict and enable keys for every loaded preset, enabled or not, since a preset
     * that is off can still be blocked by an enabled one.
     */
    private static void refreshBlocks() {
        Resolver resolver = new Resolver();
        Map<String, List<String>> byDlc = new HashMap<>();
        Map<String, Set<String>> conflictKeys = new HashMap<>();
        Map<String, Set<String>> enableKeys = new HashMap<>();
        for (DlcPresetEntry preset : presets) {
            String id = preset.getId();
            // A duplicate id is handled once, with the Resolver's entry for that id.
            if (conflictKeys.containsKey(id)) {
                continue;
            }
            Map<String, String> conflicts = new LinkedHashMap<>();
            for (String token : resolver.conflicts(id)) {
                conflicts.putIfAbsent(normalize(token), token);
            }
            // The conflict keys include dependents of the conflicting DLC, while enable keys are
            // not expanded.
            conflictKeys.put(id, expandByDependents(conflicts).keySet());
            Set<String> enable = new LinkedHashSet<>();
            for (String token : resolver.enable(id, new LinkedHashSet<>())) {
                enable.add(normalize(token));
            }
            enableKeys.put(id, enable);
        }
        // Unlike applyPass, the conflicts declared by the enabled DLC themselves do not block
        // anything here.
        for (String id : ENABLED) {
            for (String key : conflictKeys.getOrDefault(id, Set.of())) {
                if (!key.isEmpty()) {
                    byDlc.computeIfAbsent(key, k -> new ArrayList<>()).add(id);
                }
            }
        }
        Map<String, List<String>> byPreset = new HashMap<>();
        for (String id : conflictKeys.keySet()) {
            if (ENABLED.contains(id)) {
                continue;
            }
            for (String other : ENABLED) {
                if (other.equals(id) || !conflictKeys.containsKey(other)) {
                    continue;
                }
                // Clash in either direction: e.g. enabled A with conflicts ["x"] blocks B with
                // enable ["x"], and enabled A also blocks B when B's conflicts name A as a preset.
                boolean clash = !Collections.disjoint(conflictKeys.get(other), enableKeys.get(id))
                        || !Collections.disjoint(conflictKeys.get(id), enableKeys.get(other))
                        || resolver.conflictRefs(other).contains(id)
                        || resolver.conflictRefs(id).contains(other);
                if (clash) {
                    byPreset.computeIfAbsent(id, k -> new ArrayList<>()).add(other);
                }
            }
        }
        dlcBlockers = byDlc;
        presetBlockers = byPreset;
    }

    private static void push(DlcItem item, boolean enabled) {
        // Sets both the runtime override and the item's own flag; isOn reads the override first.
        DlcRuntimeState.setOverride(item.getId(), enabled);
        item.setEnabled(enabled);
    }

    private static boolean isOn(DlcItem item) {
        // An override, when present, wins over the item's flag.
        Boolean override = DlcRuntimeState.getOverride(item.getId());
        return override != null ? override : item.isEnabled();
    }

    private static DlcItem findItem(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        // Only trimmed here; the lower-cased keys are used for comparison, while lookups use the
        // original token.
        return DlcRuntimeState.getItemByIdentifier(token.trim());
    }

    private static String normalize(String identifier) {
        // Null gives "", which the callers treat as no DLC.
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
    }

    private static DlcPresetEntry findPreset(String presetId) {
        for (DlcPresetEntry entry : presets) {
            // Exact, case-sensitive match on the id; the first preset with that id wins.
            if (entry.getId().equals(presetId)) {
                return entry;
            }
        }
        return null;
    }

    private static void updateEntryStatuses() {
        for (DlcPresetEntry entry : presets) {
            boolean enabled = ENABLED.contains(entry.getId());
            DlcPresetStatus status = STATUS.get(entry.getId());
            // A preset that is not enabled is always OFF, whatever STATUS held.
            if (!enabled) {
                status = DlcPresetStatus.OFF;
            } else if (status == null || status == DlcPresetStatus.OFF) {
                status = DlcPresetStatus.ON;
            }
            // Written back so STATUS and the entries agree.
            STATUS.put(entry.getId(), status);
            entry.setStatus(status);
        }
    }

    private static Path stateFile() {
        // Only the first DLC root holds the state; with no root nothing is read and writeState
        // does nothing.
        Path root = DlcPathConfig.getDlcRoot();
        return root == null ? null : root.resolve(PRESET_FOLDER).resolve(STATE_FILE);
    }

    private static Set<String> readSavedEnabled() {
        Path file = stateFile();
        JsonObject json = file == null ? null : Json5Util.readObject(file);
        // A missing or unreadable file gives an empty enabled set.
        return json == null ? Set.of() : new LinkedHashSet<>(DlcDefinitionFiles.strings(json, "enabled"));
    }

    private static Map<String, DlcPresetStatus> readSavedStatus() {
        Map<String, DlcPresetStatus> result = new HashMap<>();
        Path file = stateFile();
        JsonObject json = file == null ? null : Json5Util.readObject(file);
        // The "status" key is matched in any letter case.
        JsonObject status = json == null ? null : JsonCaseUtil.getObjectIgnoreCase(json, "status");
        if (status == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : status.entrySet()) {
            if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) {
                continue;
            }
            try {
                // Values are trimmed and upper-cased, so " part " gives PART; names that are not a
                // status and non-primitive values are skipped.
                result.put(entry.getKey(), DlcPresetStatus.valueOf(entry.getValue().getAsString().trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return result;
    }

    private static void writeState() {
        Path file = stateFile();
        if (file == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.add("enabled", DlcDefinitionFiles.toArray(ENABLED));
        JsonObject status = new JsonObject();
        // Statuses are written only for loaded presets, taken from the entries.
        for (DlcPresetEntry entry : presets) {
            status.addProperty(entry.getId(), entry.getStatus().name());
        }
        json.add("status", status);
        DlcDefinitionFiles.writeObject(file, json);
    }

    /** Expands preset lists into DLC tokens for one pass, with the cycle and reference rules. */
    private static final class Resolver {
        /**
         * Built from the presets list when the Resolver is created; the caches belong to this one
         * instance and so to one pass.
         */
        private final Map<String, DlcPresetEntry> byId = new LinkedHashMap<>();
        private final Map<String, Set<String>> enableCache = new HashMap<>();
        private final Map<String, Set<String>> conflictCache = new HashMap<>();

        private Resolver() {
            for (DlcPresetEntry entry : presets) {
                byId.putIfAbsent(entry.getId(), entry);
            }
        }

        /**
         * The caller's stack serves both as this expansion's stack and for nested references, so a
         * cycle through enable lists is seen.
         */
        Set<String> enable(String presetId, Set<String> stack) {
            return expand(presetId, stack, stack, enableCache, DlcPresetEntry::getEnable);
        }

        Set<String> conflicts(String presetId) {
            // Conflicts get a fresh stack each call; their references expand through enable, which
            // uses the second stack.
            return expand(presetId, new LinkedHashSet<>(), new LinkedHashSet<>(), conflictCache, DlcPresetEntry::getConflicts);
        }

        /** The preset's tokens with each preset reference replaced by that preset's enable tokens. */
        private Set<String> expand(String presetId, Set<String> stack, Set<String> enableStack,
                                   Map<String, Set<String>> cache, Function<DlcPresetEntry, List<String>> tokens) {
            // The cache is checked before the stack, so a preset expanded once is not expanded
            // again in the same pass.
            Set<String> cached = cache.get(presetId);
            if (cached != null) {
                return cached;
            }
            DlcPresetEntry preset = byId.get(presetId);
            // An id already on the stack is a cycle and gives an empty set: with A enable ["B"]
            // and B enable ["A", "x"], enable(A) reaches A again inside B, gets nothing there, and
            // A and B both end as {x}.
            if (preset == null || !stack.add(presetId)) {
                return Set.of();
            }
            Set<String> result = new LinkedHashSet<>();
            for (String raw : tokens.apply(preset)) {
                String token = raw == null ? "" : raw.trim();
                if (token.isEmpty()) {
                    continue;
                }
                String ref = reference(token);
                if (ref != null) {
                    // Whatever list is being expanded, a referenced preset contributes its enable
                    // tokens.
                    result.addAll(enable(ref, enableStack));
                } else {
                    result.add(token);
                }
            }
            // Removed again so the same preset can be referenced on another, non-cyclic branch.
            stack.remove(presetId);
            Set<String> done = Collections.unmodifiableSet(result);
            cache.put(presetId, done);
            return done;
        }

        /**
         * Only the direct preset references in the conflicts list, without following them, for the
         * preset-to-preset clash test.
         */
        Set<String> conflictRefs(String presetId) {
            Set<String> refs = new LinkedHashSet<>();
            DlcPresetEntry preset = byId.get(presetId);
            if (preset != null) {
                for (String raw : preset.getConflicts()) {
                    String ref = raw == null || raw.isBlank() ? null : reference(raw.trim());
                    if (ref != null) {
                        refs.add(ref);
                    }
                }
            }
            return refs;
        }

        /** The preset a token names, or null when it names a DLC. */
        String reference(String token) {
            String value = token;
            boolean forced = false;
            // The prefix is matched in any letter case, so "PRESET: foo" refers to preset foo.
            if (value.regionMatches(true, 0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length())) {
                forced = true;
                value = value.substring(PRESET_REF_PREFIX.length()).trim();
                // A bare prefix is not a reference and stays a DLC token.
                if (value.isEmpty()) {
                    return null;
                }
            }
            String presetId = findPresetId(value);
            if (presetId == null) {
                // A token that names no preset is a DLC token; a forced "preset:" token with no
                // match is kept unchanged as a DLC token.
                return null;
            }
            // Without the prefix, a DLC with the same identifier takes precedence over the preset.
            if (!forced && findItem(value) != null) {
                return null;
            }
            return presetId;
        }

        private String findPresetId(String value) {
            // An exact id match is tried first; otherwise the first preset whose id or file name
            // matches in any letter case.
            if (byId.containsKey(value)) {
                return value;
            }
            for (DlcPresetEntry entry : byId.values()) {
                if (entry.getId().equalsIgnoreCase(value) || entry.getFileName().equalsIgnoreCase(value)) {
                    return entry.getId();
                }
            }
            return null;
        }
    }
}
