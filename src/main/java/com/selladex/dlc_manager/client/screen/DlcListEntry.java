/*
 * Draws one row of the DLC list and turns clicks on its buttons into changes to DLC state. The
 * constructor picks a button by row type: a toggle on item rows, a group toggle on non-root path
 * headers, or an open button on redirect rows. Each frame, render relabels and repositions those
 * buttons, and when the cursor is on the row but not on a button it hands tooltip lines to
 * DlcTooltipContext. A single item is enabled through an alarm check, then a conflict check, then
 * a dependency check. A group is enabled through a conflict check, then a dependency check, then
 * an alarm check. Each check may open a class_410 prompt whose callback reopens the saved screen
 * before applying changes, and every disable in the class goes through disableItemsWithDependents.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcConfigDlcSupport;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcRuntimeState;
import com.selladex.dlc_manager.core.DlcType;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3283;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

public class DlcListEntry extends WidgetListEntryBase<DlcListRow> {
    /**
     * Packed int colors passed straight to the draw calls. COLOR_ENABLED marks the name of an
     * enabled item, and COLOR_ITEM marks a disabled item or a redirect label.
     */
    private static final int COLOR_GROUP = -4204545;
    private static final int COLOR_PATH = -6641743;
    private static final int COLOR_ITEM = -1644826;
    private static final int COLOR_ENABLED = -8731782;
    private static final int COLOR_REDIRECT = COLOR_GROUP;
    /**
     * Kept alongside the base class's entry so each branch of render can switch on the row type;
     * every button field stays null unless the row type created it.
     */
    private final DlcListRow row;
    private ButtonGeneric toggleButton;
    private ButtonGeneric groupToggleButton;
    private ButtonGeneric redirectButton;
    /**
     * Recomputed in render from the current label, so the group button can grow or shrink as its
     * label switches between enable and disable.
     */
    private int groupToggleWidth;
    private int groupToggleHeight;

    /**
     * Only ITEM, REDIRECT_ITEM and non-root PATH_HEADER rows get a button. Group and redirect
     * headers, and root path headers, are drawn text only.
     */
    public DlcListEntry(int x, int y, int width, int height, boolean isOdd, DlcListRow row, int listIndex) {
        super(x, y, width, height, row, listIndex);
        this.row = row;
        if (row.getType() == DlcListRow.RowType.ITEM) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            createRedirectButton(width, height, row.getRedirectEntry());
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    /**
     * The button is 64 wide and sits 6 pixels from the right edge, centered vertically; with
     * height 22 that gives by = y + 2. The group toggle's offset relies on this 64-pixel column.
     */
    private void createToggleButton(int width, int height, DlcItem item) {
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = x + width - buttonWidth - 6;
        int by = y + (height - buttonHeight) / 2;
        toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item));
        addButton(toggleButton, new ToggleListener(item));
    }

    /**
     * An empty or null item list leaves groupToggleButton null, so render and the hover checks
     * skip it.
     */
    private void createGroupToggleButton(int width, int height, List<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Width is the label's pixel width plus 16, never below 86. A label 100 pixels wide gives
        // 116.
        groupToggleWidth = Math.max(86, class_310.method_1551().field_1772.method_1727(getGroupToggleState(items).label) + 16);
        groupToggleHeight = 18;
        // Leaves room for the 64-wide item toggle column and two 6-pixel gaps. With width 300 and
        // groupToggleWidth 86, bx = x + 300 - 86 - 76 = x + 138.
        int bx = x + width - groupToggleWidth - 6 - 64 - 6;
        int by = y + (height - groupToggleHeight) / 2;
        groupToggleButton = new ButtonGeneric(bx, by, groupToggleWidth, groupToggleHeight, getGroupToggleState(items).label);
        addButton(groupToggleButton, new GroupToggleListener(items));
    }

    /**
     * A null entry leaves redirectButton null. Otherwise the button uses the same 64 by 18
     * right-aligned slot as the item toggle.
     */
    private void createRedirectButton(int width, int height, DlcRedirectEntry entry) {
        if (entry == null) {
            return;
        }
        int buttonWidth = 64;
        int buttonHeight = 18;
        int bx = x + width - buttonWidth - 6;
        int by = y + (height - buttonHeight) / 2;
        redirectButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight,
                class_2561.method_43471("dlc_manager.redirect.open").getString());
        addButton(redirectButton, new RedirectListener(entry));
    }

    /**
     * Row text is drawn before super.render so the buttons paint over it. The tooltip is published
     * afterwards, so only the row the cursor is on sets it.
     */
    @Override
    public void render(int mouseX, int mouseY, boolean hovered, class_332 drawContext) {
        if (row.getType() == DlcListRow.RowType.GROUP_HEADER) {
            String label = class_2561.method_43471(row.getGroupType().getDisplayKey()).getString();
            drawStringWithShadow(x + 6, y + 4, COLOR_GROUP, label, drawContext);
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_HEADER) {
            drawStringWithShadow(x + 6, y + 4, COLOR_REDIRECT, row.getLabel(), drawContext);
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER) {
            // Path labels are drawn without shadow and indented 4 pixels more than the group
            // headers.
            drawString(x + 10, y + 4, COLOR_PATH, row.getLabel(), drawContext);
            if (groupToggleButton != null) {
                // The state is rebuilt every frame because items can be toggled from other rows or
                // prompts without this entry being rebuilt.
                GroupToggleState state = getGroupToggleState(row.getItems());
                if (state.show) {
                    groupToggleWidth = Math.max(86, class_310.method_1551().field_1772.method_1727(state.label) + 16);
                    int bx = x + width - groupToggleWidth - 6 - 64 - 6;
                    int by = y + (height - groupToggleHeight) / 2;
                    groupToggleButton.setX(bx);
                    groupToggleButton.setY(by);
                    groupToggleButton.setWidth(groupToggleWidth);
                    groupToggleButton.setHeight(groupToggleHeight);
                    groupToggleButton.setDisplayString(state.label);
                    groupToggleButton.setEnabled(state.enabled);
                } else {
                    // Hide the button by moving it off-screen
                    groupToggleButton.setDisplayString("");
                    groupToggleButton.setEnabled(false);
                    groupToggleButton.setWidth(0);
                    groupToggleButton.setX(-10000);
                }
            }
        } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
            DlcRedirectEntry entry = row.getRedirectEntry();
            // The client's language value selects the localized display name; a null entry draws
            // an empty label.
            String lang = class_310.method_1551().field_1690.field_1883;
            String label = entry == null ? "" : entry.resolveDisplayName(lang);
            drawContext.method_51439(class_310.method_1551().field_1772, DlcTextFormatter.parse(label),
                    x + 10, y + 4, COLOR_ITEM, false);
            if (redirectButton != null) {
                // Position is recomputed from the current row origin each frame, keeping the
                // button right-aligned with its existing size.
                int bx = x + width - redirectButton.getWidth() - 6;
                int by = y + (height - redirectButton.getHeight()) / 2;
                redirectButton.setX(bx);
                redirectButton.setY(by);
            }
        } else if (row.getType() == DlcListRow.RowType.ITEM) {
            DlcItem item = row.getItem();
            // Dirtiness is recomputed every frame from the baseline comparison, so a stale flag
            // set elsewhere is corrected here before it is used.
            boolean dirty = isDirty(item);
            item.setDirty(dirty);
            int nameColor = item.isEnabled() ? COLOR_ENABLED : COLOR_ITEM;
            String displayName = DlcDisplayNameUtil.resolveDisplayName(item);
            // A dirty item gets the pending suffix from DlcMaLiLibScreen, and the whole parsed
            // label is copied and given the style flag set by method_10978(true).
            if (dirty) {
                String suffix = DlcMaLiLibScreen.getPendingSuffix(item);
                String label = displayName + suffix;
                drawContext.method_51439(class_310.method_1551().field_1772,
                        DlcTextFormatter.parse(label).method_27661().method_27694(style -> style.method_10978(true)),
                        x + 10, y + 4, nameColor, false);
            } else {
                drawContext.method_51439(class_310.method_1551().field_1772,
                        DlcTextFormatter.parse(displayName), x + 10, y + 4, nameColor, false);
            }
            if (toggleButton != null) {
                toggleButton.setDisplayString(getToggleLabel(item));
                boolean missing = DlcRuntimeState.hasMissingDependencies(item);
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier());
                // Any preset block disables the button whichever way it would switch. Otherwise an
                // enabled item can always be switched off, and a disabled item can be switched on
                // only when no dependency is missing.
                toggleButton.setEnabled(!blocked && (item.isEnabled() || !missing));
            }
        }

        super.render(mouseX, mouseY, hovered, drawContext);

        if (isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            if (row.getType() == DlcListRow.RowType.ITEM) {
                DlcItem item = row.getItem();
                class_327 font = class_310.method_1551().field_1772;
                // Tooltip width is the row width minus 20, clamped to 160..280. Width 400 gives
                // 280, and width 150 gives 160.
                int maxWidth = Math.max(160, Math.min(width - 20, 280));
                List<class_5481> lines = buildTooltipLines(font, item, maxWidth);
                if (!lines.isEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY);
                }
            } else if (row.getType() == DlcListRow.RowType.REDIRECT_ITEM) {
                DlcRedirectEntry entry = row.getRedirectEntry();
                String tip = entry == null ? null : entry.resolveTip(class_310.method_1551().field_1690.field_1883);
                if (tip != null && !tip.isBlank()) {
                    class_327 font = class_310.method_1551().field_1772;
                    int maxWidth = Math.max(160, Math.min(width - 20, 280));
                    // The split lines are copied into a fresh list before being handed to
                    // DlcTooltipContext.
                    List<class_5481> lines = new ArrayList<>(DlcTextFormatter.splitMultiline(font, tip, maxWidth));
                    if (!lines.isEmpty()) {
                        DlcTooltipContext.set(lines, mouseX, mouseY);
                    }
                }
            }
        }
    }

    /**
     * Checks each button that exists, so hovering a button suppresses the row tooltip.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY) {
        if (toggleButton != null && isMouseOverButton(toggleButton, mouseX, mouseY)) {
            return true;
        }
        if (redirectButton != null && isMouseOverButton(redirectButton, mouseX, mouseY)) {
            return true;
        }
        return groupToggleButton != null && isMouseOverButton(groupToggleButton, mouseX, mouseY);
    }

    private boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        // Half-open bounds: a button at x 10 with width 64 covers mouseX 10 through 73.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    private String getToggleLabel(DlcItem item) {
        return item.isEnabled() ? class_2561.method_43471("dlc_manager.toggle.on").getString()
                : class_2561.method_43471("dlc_manager.toggle.off").getString();
    }

    /**
     * A null entry, or a null or blank URL, does nothing. Otherwise the current screen becomes the
     * parent of a DlcRedirectConfirmScreen built with the URL and the notice for the current
     * language.
     */
    private void openRedirect(DlcRedirectEntry entry) {
        if (entry == null || entry.getRedirectUrl() == null || entry.getRedirectUrl().isBlank()) {
            return;
        }
        class_437 parent = class_310.method_1551().field_1755;
        String lang = class_310.method_1551().field_1690.field_1883;
        String notice = entry.resolveNotice(lang);
        class_310.method_1551().method_1507(new DlcRedirectConfirmScreen(parent, entry.getRedirectUrl(), notice));
    }

    /**
     * Enable wins over disable. The button offers enable if any item may be enabled by the group,
     * has no missing dependency, is not preset-blocked and is off. It offers disable only if none
     * qualifies and at least one item is on. It is hidden when neither holds, for example a group
     * whose only disabled items all have missing dependencies.
     */
    private static GroupToggleState getGroupToggleState(List<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }
        boolean anyEligibleDisabled = items.stream()
                .anyMatch(item -> item.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item)
                        && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier()) && !item.isEnabled());
        boolean anyEnabled = items.stream().anyMatch(DlcItem::isEnabled);
        if (anyEligibleDisabled) {
            return new GroupToggleState(class_2561.method_43471("dlc_manager.group.enable").getString(), true, true);
        }
        if (anyEnabled) {
            return new GroupToggleState(class_2561.method_43471("dlc_manager.group.disable").getString(), true, true);
        }
        return new GroupToggleState("", false, false);
    }

    /**
     * Lookup order is the current language key, then en_us, then the first value in the map's
     * iteration order. Null comes back only for an empty map.
     */
    private String getTooltipText(DlcItem item) {
        Map<String, String> tips = item.getTooltips();
        if (tips.isEmpty()) {
            return null;
        }
        String lang = class_310.method_1551().field_1690.field_1883;
        if (tips.containsKey(lang)) {
            return tips.get(lang);
        }
        if (tips.containsKey("en_us")) {
            return tips.get("en_us");
        }
        return tips.values().stream().findFirst().orElse(null);
    }

    private boolean isMouseWithin(int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Sections come in a fixed order: item tooltip, preset blockers, missing dependencies, all
     * transitive dependencies, conflicts. A field_26385 separator is added before a section only
     * when earlier lines exist, so an empty tooltip starts with the first non-empty section.
     */
    private List<class_5481> buildTooltipLines(class_327 font, DlcItem item, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();

        String tooltip = getTooltipText(item);
        if (tooltip != null && !tooltip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth));
        }

        // Holds the whole transitive dependency set, not just direct dependencies, while missing
        // holds only the identifiers DlcRuntimeState reports as missing; a dependency can appear
        // in both sections.
        List<String> deps = collectDependencyNamesRecursive(item);
        List<String> conflicts = item.getConflicts();
        Set<String> missing = DlcRuntimeState.collectMissingDependencyIdentifiers(item);
        List<String> presetBlockers = DlcPresetRuntimeState.getDlcBlockerNames(item.getIdentifier(),
                class_310.method_1551().field_1690.field_1883);

        if (!presetBlockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            for (String blocker : presetBlockers) {
                // One translated line per blocker, each styled with class_124.field_1079 and
                // wrapped to maxWidth.
                class_2561 line = class_2561.method_43469("dlc_manager.preset.conflict", blocker)
                        .method_27692(class_124.field_1079);
                lines.addAll(font.method_1728(line, maxWidth));
            }
        }

        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            // Builds an empty component, appends the styled translated heading, then a literal
            // colon; the dependency and conflict headings follow the same pattern with their own
            // style.
            class_2561 missingLabel = class_2561.method_43473()
                    .method_10852(class_2561.method_43471("dlc_manager.tooltip.missing_dependencies")
                            .method_27692(class_124.field_1061))
                    .method_27693(":");
            lines.addAll(font.method_1728(missingLabel, maxWidth));
            for (String dep : missing) {
                lines.addAll(font.method_1728(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth));
            }
        }
        if (deps != null && !deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            class_2561 depLabel = class_2561.method_43473()
                    .method_10852(class_2561.method_43471("dlc_manager.tooltip.dependencies")
                            .method_27692(class_124.field_1065))
                    .method_27693(":");
            lines.addAll(font.method_1728(depLabel, maxWidth));
            for (String dep : deps) {
                lines.addAll(font.method_1728(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(dep)), maxWidth));
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385);
            }
            class_2561 conflictLabel = class_2561.method_43473()
                    .method_10852(class_2561.method_43471("dlc_manager.tooltip.conflicts")
                            .method_27692(class_124.field_1079))
                    .method_27693(":");
            lines.addAll(font.method_1728(conflictLabel, maxWidth));
            for (String conflict : conflicts) {
                lines.addAll(font.method_1728(DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(conflict)), maxWidth));
            }
        }
        return lines;
    }

    /**
     * Breadth-first walk over dependency identifiers. The LinkedHashSet both removes duplicates
     * and ends cycles, because a name already seen is never queued again. With A needing B and C,
     * and B needing C and D, the result is B, C, D. Names with no item in DlcRuntimeState stay in
     * the result but are not expanded.
     */
    private static List<String> collectDependencyNamesRecursive(DlcItem item) {
        if (item == null) {
            return List.of();
        }
        LinkedHashSet<String> result = new LinkedHashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        addDependencyNames(item.getDependencies(), result, queue);
        while (!queue.isEmpty()) {
            String name = queue.poll();
            if (name == null || name.isBlank()) {
                continue;
            }
            DlcItem depItem = DlcRuntimeState.getItemByIdentifier(name);
            if (depItem == null) {
                continue;
            }
            addDependencyNames(depItem.getDependencies(), result, queue);
        }
        return new ArrayList<>(result);
    }

    /**
     * Blank or null names are dropped. A name is queued only the first time result accepts it,
     * which keeps each name from being expanded twice.
     */
    private static void addDependencyNames(List<String> names, Set<String> result,
                                           ArrayDeque<String> queue) {
        if (names == null || names.isEmpty()) {
            return;
        }
        for (String name : names) {
            if (name == null || name.isBlank()) {
                continue;
            }
            if (result.add(name)) {
                queue.add(name);
            }
        }
    }

    /**
     * Static because it only calls static helpers. It holds the single item of an ITEM row.
     */
    private static class ToggleListener implements IButtonActionListener {
        private final DlcItem item;

        private ToggleListener(DlcItem item) {
            this.item = item;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Switching off needs no prompt: the item and its dependents are disabled at once, and
            // the label and dirty flag are refreshed.
            if (item.isEnabled()) {
                disableItemsWithDependents(List.of(item));
                updateToggleButtonLabel(button, item);
                item.setDirty(isDirty(item));
                return;
            }
            // Clicks on a blocked item do nothing even if the button is somehow enabled; render
            // already disables it.
            if (DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())) {
                return;
            }
            requestEnable(item, button);
        }
    }

    /**
     * Non-static, unlike the other listeners, because openRedirect is an instance method.
     */
    private class RedirectListener implements IButtonActionListener {
        private final DlcRedirectEntry entry;

        private RedirectListener(DlcRedirectEntry entry) {
            this.entry = entry;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            openRedirect(entry);
        }
    }

    /**
     * Holds the same item list the row was built with, so the predicate below matches what
     * getGroupToggleState evaluated for the label.
     */
    private static class GroupToggleListener implements IButtonActionListener {
        private final List<DlcItem> items;

        private GroupToggleListener(List<DlcItem> items) {
            this.items = items;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            if (items == null || items.isEmpty()) {
                return;
            }
            // A hidden button is never clicked through; it bails out before touching any state.
            GroupToggleState state = getGroupToggleState(items);
            if (!state.show) {
                return;
            }
            // Same eligibility test as getGroupToggleState, so a click performs exactly the action
            // its label offered.
            boolean anyEligibleDisabled = items.stream()
                    .anyMatch(item -> item.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item)
                            && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier()) && !item.isEnabled());
            if (anyEligibleDisabled) {
                List<DlcItem> targets = items.stream()
                        .filter(item -> item.isAllowEnableByAll() && !DlcRuntimeState.hasMissingDependencies(item)
                                && !DlcPresetRuntimeState.isDlcBlocked(item.getIdentifier())
                                && !item.isEnabled())
                        .toList();
                DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(targets);
                if (!conflicts.getLines().isEmpty()) {
                    // When conflicts exist, confirming the prompt enables only the targets that
                    // appear in no conflict line and need none that does. Conflicting targets are
                    // skipped, not resolved.
                    List<DlcItem> filteredTargets = filterConflictTargets(targets, conflicts);
                    showBatchConflictPrompt(conflicts.getLines(), () -> continueBatchEnable(filteredTargets));
                    return;
                }
                continueBatchEnable(targets);
            } else {
                // Reached only when nothing eligible is off, which getGroupToggleState shows as
                // the disable label.
                disableItemsWithDependents(items);
            }

            // Relabels at once after an immediate enable or disable. The conflict-prompt path
            // returns earlier, and render corrects the label on the next frame in any case.
            if (button instanceof ButtonGeneric generic) {
                state = getGroupToggleState(items);
                generic.setDisplayString(state.label);
                generic.setEnabled(state.enabled);
            }
        }
    }

    /**
     * Missing dependencies are checked first. When they exist, the dependency prompt takes over
     * and the alarm prompt for these targets is not shown on that path. Alarm items get one
     * combined confirmation, and only a run with neither prompt enables the targets directly.
     */
    private static void continueBatchEnable(List<DlcItem> targets) {
        if (targets == null || targets.isEmpty()) {
            return;
        }
        DlcRuntimeState.DependencyBatchResult deps = DlcRuntimeState.collectMissingDependencies(targets);
        if (!deps.getLines().isEmpty()) {
            class_2561 scopeLabel = class_2561.method_43471("dlc_manager.scope.group");
            showBatchDependencyPrompt(deps.getLines(), deps.getItemsToEnable(), targets, scopeLabel);
            return;
        }

        List<DlcItem> alarmItems = targets.stream().filter(DlcItem::isAlarm).toList();
        if (!alarmItems.isEmpty()) {
            showBatchAlarmPrompt(alarmItems, () -> enableItems(targets, true));
            return;
        }

        enableItems(targets, true);
    }

    /**
     * True when the current enabled flag differs from the baseline recorded in DlcRuntimeState for
     * this id.
     */
    private static boolean isDirty(DlcItem item) {
        return DlcRuntimeState.isBaselineDifferent(item.getId(), item.isEnabled());
    }

    private static void updateToggleButtonLabel(ButtonBase button, DlcItem item) {
        if (button instanceof ButtonGeneric generic) {
            generic.setDisplayString(item.isEnabled()
                    ? class_2561.method_43471("dlc_manager.toggle.on").getString()
                    : class_2561.method_43471("dlc_manager.toggle.off").getString());
        }
    }

    /**
     * Alarm items need an explicit confirmation showing their localized tooltip. The return screen
     * is captured before switching, so it can be refreshed after attemptEnable runs inside the
     * callback.
     */
    private static void requestEnable(DlcItem item, ButtonBase button) {
        if (item == null) {
            return;
        }
        if (item.isAlarm()) {
            class_437 returnScreen = class_310.method_1551().field_1755;
            String tip = resolveLocalized(item.getTooltips());
            class_310.method_1551().method_1507(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
                attemptEnable(item, button);
                if (returnScreen instanceof DlcMaLiLibScreen screen) {
                    screen.refreshAfterStateChange();
                }
            }));
            return;
        }
        attemptEnable(item, button);
    }

    /**
     * Conflicts are checked before dependencies. When a conflict prompt is accepted,
     * continueEnableAfterConflictResolution runs the dependency step, so both checks still happen
     * in order.
     */
    private static void attemptEnable(DlcItem item, ButtonBase button) {
        ConflictCheck conflicts = getConflicts(item);
        if (!conflicts.items.isEmpty()) {
            showConflictPrompt(item, conflicts, button);
            return;
        }
        DependencyCheck dependencies = getMissingDependencies(item);
        if (!dependencies.names.isEmpty()) {
            showDependencyPrompt(item, dependencies, button);
            return;
        }
        // Both the item's flag and the runtime override are set; the override is what isDirty
        // compares with the baseline.
        item.setEnabled(true);
        DlcRuntimeState.setOverride(item.getId(), true);
        updateToggleButtonLabel(button, item);
        item.setDirty(isDirty(item));
    }

    /**
     * Each pass re-runs the check against current state and disables whatever is still enabled and
     * conflicting. The loop ends when nothing remains, or after 64 passes so a set that never
     * clears cannot loop forever.
     */
    private static void continueEnableAfterConflictResolution(DlcItem item, ButtonBase button) {
        int guard = 0;
        while (guard++ < 64) {
            ConflictCheck conflicts = getConflicts(item);
            if (conflicts.items.isEmpty()) {
                break;
            }
            disableItemsWithDependents(conflicts.items);
        }

        DependencyCheck dependencies = getMissingDependencies(item);
        if (!dependencies.names.isEmpty()) {
            showDependencyPrompt(item, dependencies, button);
            return;
        }
        item.setEnabled(true);
        DlcRuntimeState.setOverride(item.getId(), true);
        updateToggleButtonLabel(button, item);
        item.setDirty(isDirty(item));
    }

    /**
     * Same lookup order as getTooltipText, but it returns an empty string instead of null, so
     * callers can build alarm text without null checks.
     */
    private static String resolveLocalized(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String lang = class_310.method_1551().field_1690.field_1883;
        if (values.containsKey(lang)) {
            return values.get(lang);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        return values.values().stream().findFirst().orElse("");
    }

    /**
     * Captures the current screen before replacing it, then runs onConfirm and refreshes that
     * screen from the alarm screen's confirm callback.
     */
    private static void showBatchAlarmPrompt(List<DlcItem> alarmItems, Runnable onConfirm) {
        class_437 returnScreen = class_310.method_1551().field_1755;
        String tip = buildBatchAlarmTip(alarmItems);
        class_310.method_1551().method_1507(new DlcAlarmConfirmScreen(returnScreen, tip, () -> {
            if (onConfirm != null) {
                onConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }));
    }

    /**
     * Each entry is the display name, then a newline and its tip when the tip is not blank.
     * Entries are separated by a blank line, so two items give "Name1\nTip1\n\nName2" when only
     * the first has a tip.
     */
    private static String buildBatchAlarmTip(List<DlcItem> alarmItems) {
        if (alarmItems == null || alarmItems.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DlcItem item : alarmItems) {
            if (item == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(DlcDisplayNameUtil.resolveDisplayName(item));
            String tip = resolveLocalized(item.getTooltips());
            if (tip != null && !tip.isBlank()) {
                sb.append("\n").append(tip);
            }
        }
        return sb.toString();
    }

    /**
     * When every target has a null or blank identifier, this returns an empty list even though
     * targets is non-empty. Targets with a null identifier survive the final filter because they
     * cannot match a skipped id. Example: targets A, B, C with one line (A, X) and C needing A
     * gives skipped A and C, and returns [B].
     */
    private static List<DlcItem> filterConflictTargets(List<DlcItem> targets,
                                                       DlcRuntimeState.ConflictBatchResult conflicts) {
        if (targets == null || targets.isEmpty()) {
            return List.of();
        }
        Set<String> targetIds = new HashSet<>();
        for (DlcItem item : targets) {
            if (item == null || item.getIdentifier() == null || item.getIdentifier().isBlank()) {
                continue;
            }
            targetIds.add(item.getIdentifier());
        }
        if (targetIds.isEmpty()) {
            return List.of();
        }
        if (conflicts == null || conflicts.getLines().isEmpty()) {
            return targets;
        }
        Set<String> skipped = new HashSet<>();
        for (DlcRuntimeState.ConflictLine line : conflicts.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            // Only the sides that are targets are skipped. An already-enabled item named on the
            // other side of a line is left alone here.
            if (left != null && targetIds.contains(left)) {
                skipped.add(left);
            }
            if (right != null && targetIds.contains(right)) {
                skipped.add(right);
            }
        }
        if (skipped.isEmpty()) {
            return targets;
        }
        // A target that needs a skipped one, directly or through others, is skipped as well.
        for (DlcItem item : targets) {
            if (item != null && skipped.contains(item.getIdentifier())) {
                DlcRuntimeState.collectDependentsRecursive(item).forEach(dependent -> skipped.add(dependent.getIdentifier()));
            }
        }
        return targets.stream()
                .filter(item -> item != null && (item.getIdentifier() == null
                        || !skipped.contains(item.getIdentifier())))
                .toList();
    }

    /**
     * Checks one item through the batch API. Display names are deduplicated in first-seen order,
     * while items come straight from getItemsToEnable.
     */
    private static DependencyCheck getMissingDependencies(DlcItem item) {
        DlcRuntimeState.DependencyBatchResult result = DlcRuntimeState.collectMissingDependencies(List.of(item));
        if (result.getLines().isEmpty()) {
            return new DependencyCheck(List.of(), List.of());
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (DlcRuntimeState.DependencyLine line : result.getLines()) {
            names.add(DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName()));
        }
        return new DependencyCheck(new ArrayList<>(names), result.getItemsToEnable());
    }

    /**
     * Identifiers from both sides of every line are gathered, leaving out the item's own
     * identifier, and only those whose item is currently enabled are returned. Lines (A, B) and
     * (C, A) checked for A, with B on and C off, give items [B] and names [display name of B].
     */
    private static ConflictCheck getConflicts(DlcItem item) {
        if (item == null) {
            return new ConflictCheck(List.of(), List.of());
        }
        DlcRuntimeState.ConflictBatchResult batch = DlcRuntimeState.collectConflicts(List.of(item));
        if (batch.getLines().isEmpty()) {
            return new ConflictCheck(List.of(), List.of());
        }
        String rootId = item.getIdentifier();
        Set<String> conflictIds = new LinkedHashSet<>();
        for (DlcRuntimeState.ConflictLine line : batch.getLines()) {
            String left = line.getLeftName();
            String right = line.getRightName();
            if (left != null && !left.isBlank() && (rootId == null || !left.equals(rootId))) {
                conflictIds.add(left);
            }
            if (right != null && !right.isBlank() && (rootId == null || !right.equals(rootId))) {
                conflictIds.add(right);
            }
        }

        List<DlcItem> toDisable = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String identifier : conflictIds) {
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            DlcItem conflictItem = DlcRuntimeState.getItemByIdentifier(identifier);
            if (conflictItem != null && conflictItem.isEnabled()) {
                toDisable.add(conflictItem);
                names.add(DlcDisplayNameUtil.resolveDisplayName(identifier));
            }
        }
        return new ConflictCheck(names, toDisable);
    }

    /**
     * The parsed list fills the translated prefix, and the separately styled conflict word is
     * appended after it.
     */
    private static class_2561 buildConflictPromptMessage(String list) {
        return class_2561.method_43469("dlc_manager.conflict.prompt_prefix", DlcTextFormatter.parse(list))
                .method_10852(class_2561.method_43471("dlc_manager.conflict.word").method_27692(class_124.field_1079));
    }

    private static class_2561 buildConflictLine(String left, String right) {
        return class_2561.method_43469("dlc_manager.batch.conflicts_line_prefix",
                        DlcTextFormatter.parse(left), DlcTextFormatter.parse(right))
                .method_10852(class_2561.method_43471("dlc_manager.conflict.word").method_27692(class_124.field_1079));
    }

    /**
     * Appends a newline component between entries, but not before the first. An empty list gives
     * an empty component.
     */
    private static class_2561 joinLines(List<class_2561> lines) {
        class_5250 result = class_2561.method_43473();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                result = result.method_10852(class_2561.method_43470("\n"));
            }
            result = result.method_10852(lines.get(i));
        }
        return result;
    }

    /**
     * Also used with enabled false to switch items off. Every change sets both the item flag and
     * the runtime override, and null entries are skipped.
     */
    private static void enableItems(Collection<DlcItem> items, boolean enabled) {
        if (items == null || items.isEmpty()) {
            return;
        }
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            item.setEnabled(enabled);
            DlcRuntimeState.setOverride(item.getId(), enabled);
        }
    }

    /**
     * Each item is expanded to the set collectDependentsRecursive returns, and the LinkedHashSet
     * removes overlaps between items. The hidden-dependency lookup runs after that set is switched
     * off and is given the same set.
     */
    private static void disableItemsWithDependents(Collection<DlcItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        LinkedHashSet<DlcItem> toDisable = new LinkedHashSet<>();
        for (DlcItem item : items) {
            if (item == null) {
                continue;
            }
            toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item));
        }
        enableItems(toDisable, false);
        Set<DlcItem> hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable);
        enableItems(hiddenDeps, false);
    }

    /**
     * Lists every conflicting pair by display name. Choosing the skip-and-enable answer runs
     * onSkipConfirm, and any answer first reopens the saved screen.
     */
    private static void showBatchConflictPrompt(List<DlcRuntimeState.ConflictLine> lines, Runnable onSkipConfirm) {
        List<class_2561> components = new ArrayList<>();
        for (DlcRuntimeState.ConflictLine line : lines) {
            components.add(buildConflictLine(
                    DlcDisplayNameUtil.resolveDisplayName(line.getLeftName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getRightName())));
        }
        class_2561 message = joinLines(components);
        class_437 returnScreen = class_310.method_1551().field_1755;
        // The list scroll is saved before the prompt replaces the screen, so
        // refreshAfterStateChange can restore it after the screen is reopened.
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        class_2561 title = class_2561.method_43471("dlc_manager.batch.conflicts_title").method_27692(class_124.field_1061);
        class_310.method_1551().method_1507(new class_410(accepted -> {
            class_310.method_1551().method_1507(returnScreen);
            if (!accepted) {
                return;
            }
            if (onSkipConfirm != null) {
                onSkipConfirm.run();
            }
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, title, message,
                class_2561.method_43471("dlc_manager.batch.conflicts_skip_enable"),
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * Dependencies come first in the planned list, then the targets. The whole plan is checked for
     * conflicts again because the added dependencies can conflict with targets or with each other.
     */
    private static void showBatchDependencyPrompt(List<DlcRuntimeState.DependencyLine> lines,
                                                  List<DlcItem> depsToEnable,
                                                  List<DlcItem> targets,
                                                  class_2561 scopeLabel) {
        List<class_2561> components = new ArrayList<>();
        for (DlcRuntimeState.DependencyLine line : lines) {
            components.add(class_2561.method_43469("dlc_manager.batch.dependencies_line",
                    DlcDisplayNameUtil.resolveDisplayName(line.getItemName()),
                    DlcDisplayNameUtil.resolveDisplayName(line.getDependencyName())));
        }
        class_2561 message = joinLines(components);
        class_437 returnScreen = class_310.method_1551().field_1755;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        class_2561 title = class_2561.method_43471("dlc_manager.batch.dependencies_title");
        class_2561 enableLabel = class_2561.method_43469("dlc_manager.batch.enable_deps", scopeLabel);
        class_310.method_1551().method_1507(new class_410(accepted -> {
            class_310.method_1551().method_1507(returnScreen);
            if (!accepted) {
                return;
            }
            ArrayList<DlcItem> planned = new ArrayList<>();
            if (depsToEnable != null) {
                planned.addAll(depsToEnable);
            }
            if (targets != null) {
                planned.addAll(targets);
            }
            // Reopening the screen rebuilt its items, and the check tells items apart by identity,
            // so the planned ones are taken from the rebuilt index.
            planned.replaceAll(item -> java.util.Objects.requireNonNullElse(
                    DlcRuntimeState.getItemByIdentifier(item.getIdentifier()), item));
            DlcRuntimeState.ConflictBatchResult conflicts = DlcRuntimeState.collectConflicts(planned);
            if (!conflicts.getLines().isEmpty()) {
                // Conflicting planned items, and those that depend on them, are dropped. The
                // remainder is enabled only if the second prompt is accepted.
                List<DlcItem> filtered = filterConflictTargets(planned, conflicts);
                showBatchConflictPrompt(conflicts.getLines(), () -> {
                    if (!filtered.isEmpty()) {
                        enableItems(filtered, true);
                    }
                    if (returnScreen instanceof DlcMaLiLibScreen screen) {
                        screen.refreshAfterStateChange();
                    }
                });
                return;
            }
            enableItems(planned, true);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, title, message, enableLabel, class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * Accepting enables every item from getItemsToEnable and then the item itself, each with a
     * matching override. The dirty flag is left for render to recompute.
     */
    private static void showDependencyPrompt(DlcItem item, DependencyCheck dependencies, ButtonBase button) {
        if (dependencies.names.isEmpty()) {
            return;
        }
        class_437 returnScreen = class_310.method_1551().field_1755;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", dependencies.names);
        class_2561 message = class_2561.method_43469("dlc_manager.dependency.prompt", DlcTextFormatter.parse(list));
        class_310.method_1551().method_1507(new class_410(accepted -> {
            class_310.method_1551().method_1507(returnScreen);
            if (!accepted) {
                return;
            }
            for (DlcItem dep : dependencies.items) {
                dep.setEnabled(true);
                DlcRuntimeState.setOverride(dep.getId(), true);
            }
            item.setEnabled(true);
            DlcRuntimeState.setOverride(item.getId(), true);
            updateToggleButtonLabel(button, item);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, class_2561.method_43471("dlc_manager.title"), message,
                class_2561.method_43471("dlc_manager.dependency.enable"),
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * Accepting hands over to continueEnableAfterConflictResolution, which disables the listed
     * conflicts and may open the dependency prompt next.
     */
    private static void showConflictPrompt(DlcItem item, ConflictCheck conflicts, ButtonBase button) {
        if (conflicts.items.isEmpty()) {
            return;
        }
        class_437 returnScreen = class_310.method_1551().field_1755;
        if (returnScreen instanceof DlcMaLiLibScreen screen) {
            screen.rememberListScroll();
        }
        String list = String.join(", ", conflicts.names);
        class_2561 message = buildConflictPromptMessage(list);
        class_310.method_1551().method_1507(new class_410(accepted -> {
            class_310.method_1551().method_1507(returnScreen);
            if (!accepted) {
                return;
            }
            continueEnableAfterConflictResolution(item, button);
            if (returnScreen instanceof DlcMaLiLibScreen screen) {
                screen.refreshAfterStateChange();
            }
        }, class_2561.method_43471("dlc_manager.title"), message,
                class_2561.method_43471("dlc_manager.conflict.resolve"),
                class_2561.method_43471("dlc_manager.confirm_no")));
    }

    /**
     * names holds display names for the prompt text, and items holds the DlcItem objects to enable
     * on acceptance.
     */
    private static final class DependencyCheck {
        private final List<String> names;
        private final List<DlcItem> items;

        private DependencyCheck(List<String> names, List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

    /**
     * names and items are filled together for each enabled conflicting item, so they line up by
     * index.
     */
    private static final class ConflictCheck {
        private final List<String> names;
        private final List<DlcItem> items;

        private ConflictCheck(List<String> names, List<DlcItem> items) {
            this.names = names;
            this.items = items;
        }
    }

    /**
     * show decides visibility, enabled sets the button's active state, and label is the translated
     * text; each state built here has both flags equal.
     */
    private static final class GroupToggleState {
        private final String label;
        private final boolean enabled;
        private final boolean show;

        private GroupToggleState(String label, boolean enabled, boolean show) {
            this.label = label;
            this.enabled = enabled;
            this.show = show;
        }
    }

    /**
     * Checks the config's applied targets first and returns true as soon as one resolves to an
     * existing path. Otherwise it decides by item type, using the source file's name.
     */
    private static boolean isEnabledInTargets(DlcItem item) {
        DlcConfig.DlcState state = DlcConfig.getState(item.getId());
        if (state != null && state.enabled && state.appliedTargets != null && !state.appliedTargets.isEmpty()) {
            for (String raw : state.appliedTargets) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                Path path = DlcPaths.resolveAgainstGameDir(raw);
                if (path != null && Files.exists(path)) {
                    return true;
                }
            }
        }
        String name = item.getSourcePath().getFileName().toString();
        // For UNKNOWN items the applied target may be a directory, in which case the file name is
        // resolved inside it. Config-type items count as present when a backup exists for that
        // target, not when the file exists.
        if (item.getType() == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
            if (target == null) {
                return false;
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target,
                    item.getSourcePath());
            if (dirTarget) {
                Path resolved = target.resolve(name);
                if (item.isConfigType()) {
                    return DlcConfigDlcSupport.hasBackupForTarget(resolved);
                }
                return Files.exists(resolved);
            }
            if (item.isConfigType()) {
                return DlcConfigDlcSupport.hasBackupForTarget(target);
            }
            return Files.exists(target);
        }
        // Data packs must be present under every configured datapack root. With two roots, a file
        // missing from either gives false.
        List<Path> targetDirs = switch (item.getType()) {
            case MOD -> List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> List.of();
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            default -> List.of();
        };

        if (item.getType() == DlcType.RESOURCE_PACK) {
            return isResourcePackSelected(name);
        }
        if (targetDirs.isEmpty()) {
            return false;
        }
        for (Path dir : targetDirs) {
            if (!Files.exists(dir.resolve(name))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when no pack id matches the file name, and also when any Throwable is raised;
     * otherwise it tests the id against the collection from method_29210.
     */
    private static boolean isResourcePackSelected(String fileName) {
        try {
            class_310 minecraft = class_310.method_1551();
            class_3283 repo = minecraft.method_1520();
            String packId = resolvePackId(repo, fileName);
            if (packId == null) {
                return false;
            }
            return repo.method_29210().contains(packId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries "file/" plus the name, then the bare name, then the first id from method_29206 whose
     * end matches the name, in that collection's order.
     */
    private static String resolvePackId(class_3283 repo, String fileName) {
        if (repo == null) {
            return null;
        }
        String fileId = "file/" + fileName;
        if (repo.method_29207(fileId)) {
            return fileId;
        }
        if (repo.method_29207(fileName)) {
            return fileName;
        }
        for (String id : repo.method_29206()) {
            if (id.endsWith("/" + fileName) || id.endsWith(fileName)) {
                return id;
            }
        }
        return null;
    }
}
