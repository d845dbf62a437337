/*
 * Builds mod items in memory and registers them with DlcRuntimeState.updateItemIndex, then checks
 * the dependency, conflict and disable-cascade rules, plus baselines kept per key. Each item's
 * identifier and name are the same string, so result lines read as pairs of identifiers.
 * updateItemIndex is called after all items in a test exist, because lookups by identifier go
 * through that index.
 */
package com.selladex.dlc_manager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The session rules of the manager screen: dependencies, conflicts, dependents, hidden libraries, baselines. */
class DlcRuntimeStateTest {
    private final List<DlcItem> all = new ArrayList<>();

    /**
     * Each item is also added to the all list, which updateItemIndex receives; setEnabled comes
     * last, after the metadata fields are set.
     */
    private DlcItem item(String identifier, boolean enabled, List<String> deps, String... conflicts) {
        DlcItem item = new DlcItem("dlc/" + identifier + ".jar", DlcType.MOD, Path.of(identifier + ".jar"));
        item.identifier = identifier;
        item.name = identifier;
        item.dependencies = deps;
        item.conflicts = Arrays.asList(conflicts);
        item.setEnabled(enabled);
        all.add(item);
        return item;
    }

    private static List<String> lines(DlcRuntimeState.DependencyBatchResult r) {
        return r.getLines().stream().map(l -> l.getItemName() + ">" + l.getDependencyName()).toList();
    }

    private static List<String> lines(DlcRuntimeState.ConflictBatchResult r) {
        return r.getLines().stream().map(l -> l.getLeftName() + "x" + l.getRightName()).toList();
    }

    @Test
    void dependenciesReportAbsentAndDisabledButEnableOnlyExistingOnes() {
        DlcItem a = item("A", false, List.of("B", "ghost", "C"));
        DlcItem b = item("B", false, List.of("D"));
        item("C", true, List.of());
        DlcItem d = item("D", false, List.of());
        DlcRuntimeState.updateItemIndex(all);

        // A has the absent dependency ghost; B's only dependency D exists but is disabled, so only
        // absent identifiers make a dependency missing.
        assertTrue(DlcRuntimeState.hasMissingDependencies(a));
        assertFalse(DlcRuntimeState.hasMissingDependencies(b));
        assertEquals(Set.of("ghost"), DlcRuntimeState.collectMissingDependencyIdentifiers(a));
        // The lookup ignores case and surrounding spaces.
        assertEquals(b, DlcRuntimeState.getItemByIdentifier("  b "));

        DlcRuntimeState.DependencyBatchResult single = DlcRuntimeState.collectMissingDependencies(List.of(a));
        // A's disabled B and absent ghost are listed, and B's disabled D is followed through; the
        // enabled C is skipped, and only existing items are offered for enabling.
        assertEquals(List.of("A>B", "A>ghost", "B>D"), lines(single));
        assertEquals(List.of(b, d), single.getItemsToEnable());

        // Members of the batch are being enabled, so they are not reported as missing.
        DlcRuntimeState.DependencyBatchResult batch = DlcRuntimeState.collectMissingDependencies(List.of(a, b));
        // B>D is still reported because D is outside the batch.
        assertEquals(List.of("A>ghost", "B>D"), lines(batch));
        assertEquals(List.of(d), batch.getItemsToEnable());
    }

    @Test
    void conflictsCoverTheDependencyClosureBothDirectionsAndTheBatch() {
        // T depends on L, which conflicts with the enabled X and the disabled Z, so T inherits
        // conflicts from its dependency closure.
        DlcItem t = item("T", false, List.of("L"));
        item("L", false, List.of(), "X", "Z");
        item("X", true, List.of());
        // Y declares the conflict from its own side, which covers the reverse direction.
        item("Y", true, List.of(), "T");
        item("Z", false, List.of());
        DlcItem u = item("U", false, List.of(), "T");
        // Inner both depends on T and declares a conflict with it.
        DlcItem inner = item("Inner", false, List.of("T"), "T");
        DlcRuntimeState.updateItemIndex(all);

        // X conflicts with T's dependency, Y declares a conflict with T; Z is off and not counted.
        assertEquals(List.of("TxX", "TxY"), lines(DlcRuntimeState.collectConflicts(List.of(t))));
        // U is off but enabled together with T in the same batch: one line for the pair.
        assertEquals(List.of("TxX", "TxY", "TxU"), lines(DlcRuntimeState.collectConflicts(List.of(t, u))));
        // A conflict with an item of its own closure is ignored.
        assertEquals(List.of("InnerxX", "InnerxY"), lines(DlcRuntimeState.collectConflicts(List.of(inner))));
    }

    @Test
    void disablingTakesDependentsAndUnneededHiddenLibraries() {
        // Lib needs Core, and Shared is needed by both A and Other; these three are hidden.
        DlcItem lib = item("Lib", true, List.of("Core"));
        lib.hidden = true;
        DlcItem core = item("Core", true, List.of());
        core.hidden = true;
        DlcItem shared = item("Shared", true, List.of());
        shared.hidden = true;
        DlcItem a = item("A", true, List.of("Lib", "Shared"));
        DlcItem b = item("B", true, List.of("A"));
        item("Other", true, List.of("Shared"));
        DlcRuntimeState.updateItemIndex(all);

        // The dependents of Lib are Lib itself, A, which needs it, and B, which needs A, in that
        // order.
        assertEquals(List.of(lib, a, b), new ArrayList<>(DlcRuntimeState.collectDependentsRecursive(lib)));
        // Starting from A gives A and its dependent B only.
        List<DlcItem> dependents = new ArrayList<>(DlcRuntimeState.collectDependentsRecursive(a));
        assertEquals(List.of(a, b), dependents);

        dependents.forEach(i -> i.setEnabled(false));
        // Lib and Core are only needed by A; Shared is still needed by Other.
        assertEquals(Set.of(lib, core), DlcRuntimeState.collectHiddenDependenciesToDisable(dependents));
    }

    @Test
    void baselinesAreSetOnceAndAMissingOneCountsAsOff() {
        // For a key with no baseline, the value true counts as different.
        assertTrue(DlcRuntimeState.isBaselineDifferent("base-1", true));
        DlcRuntimeState.ensureBaseline("base-1", true);
        // The baseline already set for base-1 stays, so this call with false has no effect.
        DlcRuntimeState.ensureBaseline("base-1", false);
        assertFalse(DlcRuntimeState.isBaselineDifferent("base-1", true));
        // updateBaseline replaces the stored value whether or not one was set.
        DlcRuntimeState.updateBaseline("base-1", false);
        assertTrue(DlcRuntimeState.isBaselineDifferent("base-1", true));
    }
}
