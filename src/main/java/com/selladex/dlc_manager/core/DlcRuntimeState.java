package com.selladex.dlc_manager.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session state of the DLC screen, kept in memory only: the on-disk state first seen for each item
 * id (baseline; an id without one counts as off), the pending choices (overrides), and the index
 * of the last scan by identifier (trimmed, lower case; the first item wins). Dependency and
 * conflict rules use the wanted state ({@link DlcItem#isEnabled()}) of the indexed items.
 */
public final class DlcRuntimeState {
    /**
     * ConcurrentHashMap rejects null keys, which is why every accessor checks the id first.
     */
    private static final Map<String, Boolean> BASELINES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> OVERRIDES = new ConcurrentHashMap<>();
    /**
     * Both index fields are only ever replaced by new unmodifiable collections, never changed in
     * place.
     */
    private static volatile Map<String, DlcItem> index = Map.of();
    private static volatile List<DlcItem> indexedItems = List.of();

    private DlcRuntimeState() {
    }

    // ---- baselines and overrides ----

    public static void ensureBaseline(String id, boolean onDisk) {
        if (id != null) {
            // Only the first sighting is kept, so rescans do not move the baseline; updateBaseline
            // is the way to change it.
            BASELINES.putIfAbsent(id, onDisk);
        }
    }

    public static void updateBaseline(String id, boolean enabled) {
        if (id != null) {
            BASELINES.put(id, enabled);
        }
    }

    public static boolean isBaselineDifferent(String id, boolean enabled) {
        Boolean baseline = id == null ? null : BASELINES.get(id);
        // No baseline reads as off, so an id never seen differs only when enabled is true.
        return (baseline != null && baseline) != enabled;
    }

    public static Boolean getOverride(String id) {
        return id == null ? null : OVERRIDES.get(id);
    }

    public static void setOverride(String id, boolean enabled) {
        if (id != null) {
            OVERRIDES.put(id, enabled);
        }
    }

    public static void clearOverrides() {
        OVERRIDES.clear();
    }

    // ---- identifier index ----

    public static void updateItemIndex(List<DlcItem> all) {
        Map<String, DlcItem> next = new LinkedHashMap<>();
        List<DlcItem> items = new ArrayList<>();
        if (all != null) {
            for (DlcItem item : all) {
                if (item == null) {
                    continue;
                }
                items.add(item);
                String key = normalize(item.getIdentifier());
                if (!key.isEmpty()) {
                    // The first item with a key wins the lookup; later duplicates stay in
                    // indexedItems and still take part in the dependents and conflict walks.
                    next.putIfAbsent(key, item);
                }
            }
        }
        index = Collections.unmodifiableMap(next);
        indexedItems = Collections.unmodifiableList(items);
    }

    public static DlcItem getItemByIdentifier(String identifier) {
        String key = normalize(identifier);
        // Null or blank identifiers never match.
        return key.isEmpty() ? null : index.get(key);
    }

    // ---- dependencies ----

    /** Whether a direct dependency names no scanned item at all. */
    public static boolean hasMissingDependencies(DlcItem item) {
        return !collectMissingDependencyIdentifiers(item).isEmpty();
    }

    /** The direct dependencies that name no scanned item, as written. */
    public static Set<String> collectMissingDependencyIdentifiers(DlcItem item) {
        Set<String> missing = new LinkedHashSet<>();
        if (item == null) {
            return missing;
        }
        for (String dep : item.getDependencies()) {
            if (dep != null && !dep.isBlank() && getItemByIdentifier(dep) == null) {
                missing.add(dep);
            }
        }
        return missing;
    }

    /**
     * Walks the dependencies of the batch breadth first and reports each one that is absent or
     * off (once per dependency). Items of the batch count as on, since they are being enabled.
     * Only dependencies that exist go into the items to enable.
     */
    public static DependencyBatchResult collectMissingDependencies(List<DlcItem> items) {
        List<DependencyLine> lines = new ArrayList<>();
        List<DlcItem> toEnable = new ArrayList<>();
        Set<DlcItem> batch = identitySet();
        Set<DlcItem> visited = identitySet();
        Set<String> reported = new LinkedHashSet<>();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        if (items != null) {
            for (DlcItem item : items) {
                if (item != null) {
                    batch.add(item);
                    queue.add(item);
                }
            }
        }
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            // visited ends dependency cycles such as A needs B needs A.
            if (!visited.add(current)) {
                continue;
            }
            for (String depId : current.getDependencies()) {
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcItem dep = getItemByIdentifier(depId);
                // A dependency is reported when it is absent, or off and not in the batch.
                if (dep == null || (!dep.isEnabled() && !batch.contains(dep))) {
                    // Keyed by the normalized id, so "Foo" and "foo" give one line, naming the
                    // first item reached that needs it.
                    if (reported.add(normalize(depId))) {
                        lines.add(new DependencyLine(nameOf(current), dep == null ? depId : nameOf(dep)));
                    }
                    if (dep != null && !toEnable.contains(dep)) {
                        toEnable.add(dep);
                    }
                }
                // Dependencies already on are still walked, so an off dependency further down is
                // reported too.
                if (dep != null) {
                    queue.add(dep);
                }
            }
        }
        return new DependencyBatchResult(lines, toEnable);
    }

    // ---- conflicts ----

    /**
     * For each item of the batch, plans the item with its whole dependency closure and reports
     * the items outside that plan that conflict with it in either direction and are on or part of
     * the batch. Each line names the batch item on the left and the other item on the right; a
     * pair is reported once.
     */
    public static ConflictBatchResult collectConflicts(List<DlcItem> items) {
        List<ConflictLine> lines = new ArrayList<>();
        Set<DlcItem> batch = identitySet();
        if (items != null) {
            for (DlcItem item : items) {
                if (item != null) {
                    batch.add(item);
                }
            }
        }
        Map<DlcItem, Set<DlcItem>> reportedPairs = new IdentityHashMap<>();
        for (DlcItem root : batch) {
            // The closure includes root itself, so conflicts within the item and its own
            // dependencies are never reported.
            Set<DlcItem> planned = dependencyClosure(root);
            Set<DlcItem> opponents = identitySet();
            for (DlcItem member : planned) {
                for (String conflictId : member.getConflicts()) {
                    DlcItem other = getItemByIdentifier(conflictId);
                    if (other != null && !planned.contains(other) && (other.isEnabled() || batch.contains(other))) {
                        opponents.add(other);
                    }
                }
            }
            // Reverse direction: an on or batch item that lists something in the plan as a
            // conflict.
            for (DlcItem other : indexedItems) {
                if (planned.contains(other) || !(other.isEnabled() || batch.contains(other))) {
                    continue;
                }
                for (String conflictId : other.getConflicts()) {
                    DlcItem target = getItemByIdentifier(conflictId);
                    if (target != null && planned.contains(target)) {
                        opponents.add(other);
                        break;
                    }
                }
            }
            for (DlcItem other : opponents) {
                // A pair already reported with the other item as root is skipped, so a batch {A,
                // B} conflicting both ways gives only "A conflicts with B".
                if (reportedPairs.computeIfAbsent(other, key -> identitySet()).contains(root)) {
                    continue;
                }
                reportedPairs.computeIfAbsent(root, key -> identitySet()).add(other);
                lines.add(new ConflictLine(nameOf(root), nameOf(other)));
            }
        }
        return new ConflictBatchResult(lines);
    }

    // ---- disabling ----

    /** The item itself plus every item that depends on it, directly or transitively. */
    public static Collection<DlcItem> collectDependentsRecursive(DlcItem item) {
        Set<DlcItem> result = new LinkedHashSet<>();
        if (item == null) {
            return result;
        }
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        queue.add(item);
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            if (!result.add(current)) {
                continue;
            }
            String currentKey = normalize(current.getIdentifier());
            // An item without an identifier can have no dependents.
            if (currentKey.isEmpty()) {
                continue;
            }
            // Matches by identifier text rather than through the index, so dependents are found
            // for an item whose identifier duplicates the indexed one.
            for (DlcItem candidate : indexedItems) {
                for (String dep : candidate.getDependencies()) {
                    if (normalize(dep).equals(currentKey)) {
                        queue.add(candidate);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hidden items that the disabled set depends on (transitively) and that nothing left on still
     * needs: an on item outside the set and outside these hidden candidates keeps its whole
     * dependency closure.
     */
    public static Set<DlcItem> collectHiddenDependenciesToDisable(Collection<DlcItem> disabled) {
        Set<DlcItem> gone = identitySet();
        if (disabled != null) {
            for (DlcItem item : disabled) {
                if (item != null) {
                    gone.add(item);
                }
            }
        }
        Set<DlcItem> candidates = new LinkedHashSet<>();
        for (DlcItem item : gone) {
            for (DlcItem dep : dependencyClosure(item)) {
                // Only hidden items that are on, other than the item itself and not already being
                // disabled.
                if (dep != item && dep.isHidden() && dep.isEnabled() && !gone.contains(dep)) {
                    candidates.add(dep);
                }
            }
        }
        if (candidates.isEmpty()) {
            return candidates;
        }
        Set<DlcItem> needed = identitySet();
        for (DlcItem item : indexedItems) {
            // Candidates are left out of the needed set so hidden items that only need each other
            // do not keep each other on: if hidden H1 needs hidden H2, both go when their only
            // user is disabled.
            if (item.isEnabled() && !gone.contains(item) && !candidates.contains(item)) {
                needed.addAll(dependencyClosure(item));
            }
        }
        // Any candidate reachable from an item that stays on stays on.
        candidates.removeIf(needed::contains);
        return candidates;
    }

    // ---- helpers ----

    private static Set<DlcItem> dependencyClosure(DlcItem root) {
        Set<DlcItem> result = identitySet();
        ArrayDeque<DlcItem> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            DlcItem current = queue.poll();
            // Cycles end here; the root is part of the result.
            if (!result.add(current)) {
                continue;
            }
            for (String depId : current.getDependencies()) {
                // Absent, null or blank dependencies yield no item and are skipped.
                DlcItem dep = getItemByIdentifier(depId);
                if (dep != null) {
                    queue.add(dep);
                }
            }
        }
        return result;
    }

    /** DlcItem keeps Object equality, so this is an identity set in insertion order. */
    private static Set<DlcItem> identitySet() {
        return new LinkedHashSet<>();
    }

    private static String normalize(String identifier) {
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
    }

    /** The identifier the screens look names up by, or the plain name when there is none. */
    private static String nameOf(DlcItem item) {
        String identifier = item.getIdentifier();
        // A blank identifier falls back to the display name.
        return identifier != null && !identifier.isBlank() ? identifier : item.getName();
    }

    // ---- results ----

    public static final class DependencyBatchResult {
        private final List<DependencyLine> lines;
        private final List<DlcItem> itemsToEnable;

        DependencyBatchResult(List<DependencyLine> lines, List<DlcItem> itemsToEnable) {
            this.lines = Collections.unmodifiableList(lines);
            this.itemsToEnable = Collections.unmodifiableList(itemsToEnable);
        }

        public List<DependencyLine> getLines() {
            return lines;
        }

        public List<DlcItem> getItemsToEnable() {
            return itemsToEnable;
        }
    }

    /** "itemName needs dependencyName": both identifiers (a missing one as written). */
    public static final class DependencyLine {
        private final String itemName;
        private final String dependencyName;

        DependencyLine(String itemName, String dependencyName) {
            this.itemName = itemName;
            this.dependencyName = dependencyName;
        }

        public String getItemName() {
            return itemName;
        }

        public String getDependencyName() {
            return dependencyName;
        }
    }

    public static final class ConflictBatchResult {
        private final List<ConflictLine> lines;

        ConflictBatchResult(List<ConflictLine> lines) {
            this.lines = Collections.unmodifiableList(lines);
        }

        public List<ConflictLine> getLines() {
            return lines;
        }
    }

    /** "leftName conflicts with rightName": the batch item and the other item, by identifier. */
    public static final class ConflictLine {
        private final String leftName;
        private final String rightName;

        ConflictLine(String leftName, String rightName) {
            this.leftName = leftName;
            this.rightName = rightName;
        }

        public String getLeftName() {
            return leftName;
        }

        public String getRightName() {
            return rightName;
        }
    }
}
