/*
 * Builds each row's buttons once, in the constructor, from the row type, then re-reads item state
 * on every render to refresh labels, enabled flags, the group button's size and the hover tooltip.
 * The per-item toggle hands the click to the screen's handleToggle. The group toggle either flips
 * the enabled field of server items directly through enableGroup or asks the screen to disable
 * items along with their dependents. Either way it then calls updateApplyState. Because items are
 * shared with the screen and other rows, nothing here caches their state between frames.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * List row widget for the server DLC screen, the server twin of {@link DlcListEntry}. ITEM rows
 * get an on/off toggle that goes through the screen's enable checks, non-root PATH_HEADER rows a
 * group toggle, GROUP_HEADER rows only text. Names, pending suffixes, dirty state and tooltips
 * come from the screen. The group toggle enables, without prompts, the group's items that are off,
 * not blocked by a preset and have every dependency on the server, together with their disabled
 * dependencies; an item is skipped when that set would clash with an enabled item.
 */
public class DlcServerListEntry extends WidgetListEntryBase<DlcServerListRow> {
    /**
     * Packed ARGB text colors, passed straight to the draw calls.
     */
    private static final int COLOR_GROUP = -4204545;
    private static final int COLOR_PATH = -6641743;
    private static final int COLOR_ITEM = -1644826;
    private static final int COLOR_ENABLED = -8731782;
    private final DlcServerListRow row;
    private final DlcServerMaLiLibScreen screen;
    private ButtonGeneric toggleButton;
    private ButtonGeneric groupToggleButton;
    /**
     * Computed when the group button is created and again on each render, because the label, and
     * with it the width, can change. The height stays 18.
     */
    private int groupToggleWidth;
    private int groupToggleHeight;

    public DlcServerListEntry(int x, int y, int width, int height, boolean isOdd, DlcServerListRow row, int listIndex,
                              DlcServerMaLiLibScreen screen) {
        super(x, y, width, height, row, listIndex);
        this.row = row;
        this.screen = screen;
        // Root folder headers get no group toggle, and GROUP_HEADER rows get no button at all, so
        // both button fields can be null.
        if (row.getType() == DlcListRow.RowType.ITEM && row.getItem() != null) {
            createToggleButton(width, height, row.getItem());
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER && !row.isRootPath()) {
            createGroupToggleButton(width, height, row.getItems());
        }
    }

    private void createToggleButton(int width, int height, DlcServerItem item) {
        int buttonWidth = 64;
        int buttonHeight = 18;
        // Right-aligned with a 6 px margin and centered vertically. For example, with width 300
        // and height 22 the button sits at x + 230 and y + 2.
        int bx = x + width - buttonWidth - 6;
        int by = y + (height - buttonHeight) / 2;
        toggleButton = new ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item));
        addButton(toggleButton, new ToggleListener(item));
    }

    private void createGroupToggleButton(int width, int height, List<DlcServerItem> items) {
        // An empty group leaves groupToggleButton null, so render and the hover checks skip it.
        if (items == null || items.isEmpty()) {
            return;
        }
        String label = getGroupToggleState(items).label;
        // At least 86 px, otherwise the label width plus 16. The x position leaves room for the 64
        // px item-toggle column and two 6 px gaps, so group buttons sit left of where item toggles
        // are drawn.
        groupToggleWidth = Math.max(86, class_310.method_1551().field_1772.method_1727(label) + 16);
        groupToggleHeight = 18;
        int bx = x + width - groupToggleWidth - 6 - 64 - 6;
        int by = y + (height - groupToggleHeight) / 2;
        groupToggleButton = new ButtonGeneric(bx, by, groupToggleWidth, groupToggleHeight, label);
        addButton(groupToggleButton, new GroupToggleListener(items));
    }

    @Override
    public void render(int mouseX, int mouseY, boolean hovered, class_332 drawContext) {
        if (row.getType() == DlcListRow.RowType.GROUP_HEADER) {
            String label = row.getGroupType() == null ? ""
                    : class_2561.method_43471(row.getGroupType().getDisplayKey()).getString();
            drawStringWithShadow(x + 6, y + 4, COLOR_GROUP, label, drawContext);
        } else if (row.getType() == DlcListRow.RowType.PATH_HEADER) {
            drawString(x + 10, y + 4, COLOR_PATH, row.getLabel(), drawContext);
            // State is recomputed every frame because toggling other rows can change which items
            // are on or eligible. A hidden button stays registered, so it is blanked, disabled,
            // shrunk to zero width and moved off to x = -10000 so it cannot be seen or hit.
            if (groupToggleButton != null) {
                GroupToggleState state = getGroupToggleState(row.getItems());
                if (state.show) {
                    groupToggleWidth = Math.max(86, class_310.method_1551().field_1772.method_1727(state.label) + 16);
                    groupToggleButton.setX(x + width - groupToggleWidth - 6 - 64 - 6);
                    groupToggleButton.setY(y + (height - groupToggleHeight) / 2);
                    groupToggleButton.setWidth(groupToggleWidth);
                    groupToggleButton.setHeight(groupToggleHeight);
                    groupToggleButton.setDisplayString(state.label);
                    groupToggleButton.setEnabled(state.enabled);
                } else {
                    groupToggleButton.setDisplayString("");
                    groupToggleButton.setEnabled(false);
                    groupToggleButton.setWidth(0);
                    groupToggleButton.setX(-10000);
                }
            }
        } else if (row.getType() == DlcListRow.RowType.ITEM && row.getItem() != null) {
            DlcServerItem item = row.getItem();
            // Dirty items get the screen's pending suffix after the name and a restyled copy of
            // the parsed text. Clean items are drawn as parsed.
            boolean dirty = screen.isDirty(item);
            int nameColor = item.enabled ? COLOR_ENABLED : COLOR_ITEM;
            String displayName = screen.resolveDisplayName(item);
            if (dirty) {
                drawContext.method_51439(class_310.method_1551().field_1772,
                        DlcTextFormatter.parse(displayName + screen.getPendingSuffix(item)).method_27661()
                                .method_27694(style -> style.method_10978(true)),
                        x + 10, y + 4, nameColor, false);
            } else {
                drawContext.method_51439(class_310.method_1551().field_1772,
                        DlcTextFormatter.parse(displayName), x + 10, y + 4, nameColor, false);
            }
            // The label is refreshed each frame because enabled may have been changed by a group
            // action or the screen. An item blocked by a preset cannot be toggled at all. An off
            // item with a dependency absent from the server cannot be turned on, while an on item
            // can always be turned off.
            if (toggleButton != null) {
                toggleButton.setDisplayString(getToggleLabel(item));
                boolean blocked = DlcPresetRuntimeState.isDlcBlocked(item.identifier);
                toggleButton.setEnabled(!blocked && (item.enabled || !hasMissingDependencies(item)));
            }
        }

        // Runs after the row text so the widget's buttons are drawn on top of it.
        super.render(mouseX, mouseY, hovered, drawContext);

        // The tooltip shows only over the row itself, not over a button. Its width is clamped to
        // 160..280 and capped at width - 20 before the lower bound. For example, width 400 gives
        // 280 and width 150 gives 160. Lines are handed to DlcTooltipContext instead of being
        // drawn here.
        if (row.getType() == DlcListRow.RowType.ITEM && row.getItem() != null
                && isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            class_327 font = class_310.method_1551().field_1772;
            int maxWidth = Math.max(160, Math.min(width - 20, 280));
            List<class_5481> lines = screen.buildTooltipLines(font, row.getItem(), maxWidth);
            if (!lines.isEmpty()) {
                DlcTooltipContext.set(lines, mouseX, mouseY);
            }
        }
    }

    private boolean isMouseWithin(int mouseX, int mouseY) {
        // Half-open bounds, so the pixel at x + width belongs to the next widget.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isMouseOverButton(int mouseX, int mouseY) {
        // A hidden group button has width 0, so it never matches.
        return isMouseOverButton(toggleButton, mouseX, mouseY) || isMouseOverButton(groupToggleButton, mouseX, mouseY);
    }

    private static boolean isMouseOverButton(ButtonGeneric button, int mouseX, int mouseY) {
        if (button == null) {
            return false;
        }
        return mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
                && mouseY >= button.getY() && mouseY < button.getY() + button.getHeight();
    }

    private static String getToggleLabel(DlcServerItem item) {
        return class_2561.method_43471(item.enabled ? "dlc_manager.toggle.on" : "dlc_manager.toggle.off").getString();
    }

    /** True when some dependency names no item on the server. */
    private boolean hasMissingDependencies(DlcServerItem item) {
        // A null list means no dependencies. Null or blank entries are ignored, and presence is
        // decided by the screen's identifier lookup.
        if (item.dependencies == null) {
            return false;
        }
        for (String dep : item.dependencies) {
            if (dep != null && !dep.isBlank() && screen.getItemByIdentifier(dep) == null) {
                return true;
            }
        }
        return false;
    }

    private boolean isEligibleForGroupEnable(DlcServerItem item) {
        return item != null && !item.enabled && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                && !hasMissingDependencies(item);
    }

    /**
     * "Enable" while some item could be enabled by the group action, otherwise "disable" while
     * some item is on, otherwise hidden.
     */
    private GroupToggleState getGroupToggleState(List<DlcServerItem> items) {
        if (items == null || items.isEmpty()) {
            return new GroupToggleState("", false, false);
        }
        // Enable wins over disable. A group holding both an eligible off item and an on item shows
        // "enable".
        if (items.stream().anyMatch(this::isEligibleForGroupEnable)) {
            return new GroupToggleState(class_2561.method_43471("dlc_manager.group.enable").getString(), true, true);
        }
        if (items.stream().anyMatch(item -> item != null && item.enabled)) {
            return new GroupToggleState(class_2561.method_43471("dlc_manager.group.disable").getString(), true, true);
        }
        return new GroupToggleState("", false, false);
    }

    private void enableGroup(List<DlcServerItem> items) {
        // Clash checks run against the screen's item snapshot. The planned set grows across
        // targets, so a target clashing with an item planned earlier in the list is skipped. List
        // order decides which of two clashing items gets enabled.
        List<DlcServerItem> all = screen.getItemsSnapshot();
        Set<DlcServerItem> planned = new LinkedHashSet<>();
        for (DlcServerItem target : items) {
            if (!isEligibleForGroupEnable(target)) {
                continue;
            }
            // Null means the chain reaches a preset-blocked item, so the whole target is dropped.
            Set<DlcServerItem> closure = collectDisabledClosure(target);
            if (closure == null) {
                continue;
            }
            boolean clash = false;
            for (DlcServerItem candidate : closure) {
                for (DlcServerItem other : all) {
                    // Items in the target's own closure are not compared with it. Only items
                    // already on, or planned by an earlier target, count as clashes.
                    if (other == null || closure.contains(other) || !(other.enabled || planned.contains(other))) {
                        continue;
                    }
                    if (conflicts(candidate, other)) {
                        clash = true;
                        break;
                    }
                }
                if (clash) {
                    break;
                }
            }
            if (!clash) {
                planned.addAll(closure);
            }
        }
        // Flags are written only after all planning, so every clash check sees the enabled state
        // from before the click plus the planned set.
        for (DlcServerItem item : planned) {
            item.enabled = true;
        }
    }

    /**
     * The item plus every disabled item it needs, directly or through other disabled items; null
     * when one of them is blocked by a preset.
     */
    private Set<DlcServerItem> collectDisabledClosure(DlcServerItem root) {
        Set<DlcServerItem> closure = new LinkedHashSet<>();
        ArrayDeque<DlcServerItem> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            DlcServerItem current = queue.poll();
            // Items already on end the walk, so their own dependencies are not followed. The add
            // check stops dependency cycles from looping. Dependencies not found on the server are
            // not queued.
            if (current.enabled || !closure.add(current)) {
                continue;
            }
            // The check runs after the item is added, so one blocked item anywhere in the chain
            // discards the whole closure.
            if (DlcPresetRuntimeState.isDlcBlocked(current.identifier)) {
                return null;
            }
            if (current.dependencies == null) {
                continue;
            }
            for (String dep : current.dependencies) {
                DlcServerItem depItem = screen.getItemByIdentifier(dep);
                if (depItem != null) {
                    queue.add(depItem);
                }
            }
        }
        return closure;
    }

    private static boolean conflicts(DlcServerItem a, DlcServerItem b) {
        // Symmetric: it is enough for either item to list the other in its conflicts.
        return names(a.conflicts, b.identifier) || names(b.conflicts, a.identifier);
    }

    private static boolean names(List<String> identifiers, String identifier) {
        // Matching trims and lower-cases both sides. For example, " Foo" matches "foo". A null or
        // blank identifier never matches.
        String key = normalize(identifier);
        if (identifiers == null || key.isEmpty()) {
            return false;
        }
        for (String candidate : identifiers) {
            if (normalize(candidate).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String identifier) {
        return identifier == null ? "" : identifier.trim().toLowerCase(Locale.ROOT);
    }

    private class ToggleListener implements IButtonActionListener {
        private final DlcServerItem item;

        private ToggleListener(DlcServerItem item) {
            this.item = item;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Only turning a blocked item on is refused here; turning it off still reaches the
            // screen.
            if (!item.enabled && DlcPresetRuntimeState.isDlcBlocked(item.identifier)) {
                return;
            }
            // Falls back to the row's own toggle when the event's button is not a ButtonGeneric.
            // The label is refreshed right away because handleToggle may have changed
            // item.enabled.
            ButtonGeneric generic = button instanceof ButtonGeneric g ? g : toggleButton;
            screen.handleToggle(item, generic);
            if (generic != null) {
                generic.setDisplayString(getToggleLabel(item));
            }
        }
    }

    private class GroupToggleListener implements IButtonActionListener {
        private final List<DlcServerItem> items;

        private GroupToggleListener(List<DlcServerItem> items) {
            this.items = items;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // State is re-read at click time, since items may have changed since the last render.
            // A hidden toggle does nothing.
            GroupToggleState state = getGroupToggleState(items);
            if (!state.show) {
                return;
            }
            // Uses the same eligibility test as getGroupToggleState, so the action always matches
            // the label that was shown.
            if (items.stream().anyMatch(DlcServerListEntry.this::isEligibleForGroupEnable)) {
                enableGroup(items);
            } else {
                screen.disableItemsWithDependents(items);
            }
            screen.updateApplyState();
            // The button is relabelled immediately instead of waiting for the next render, which
            // would also recompute its width and position.
            if (button instanceof ButtonGeneric generic) {
                GroupToggleState next = getGroupToggleState(items);
                generic.setDisplayString(next.label);
                generic.setEnabled(next.enabled);
            }
        }
    }

    /**
     * In every state built here, show and enabled are set together. The render path uses show to
     * hide the button and enabled to make it clickable.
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
}
