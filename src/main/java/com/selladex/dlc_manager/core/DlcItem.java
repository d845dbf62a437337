package com.selladex.dlc_manager.core;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * One scanned DLC file or folder. {@link DlcScanner} fills it from the path and the metadata file
 * beside it; {@code enabled} is the wanted state (the persisted one after a scan) and
 * {@code dirty} marks a change pending against the session baseline. The id is the source path
 * relative to the game directory (absolute when outside it), with {@code /} separators.
 */
public class DlcItem {
    /**
     * Also the key under which DlcConfig stores this item's applied state.
     */
    final String id;
    final DlcType type;
    final Path sourcePath;
    String identifier;
    String name;
    /**
     * The defaults are empty, never null, so the getters below can promise non-null.
     */
    Map<String, String> displayNames = Map.of();
    Map<String, String> tooltips = Map.of();
    List<String> dependencies = List.of();
    List<String> conflicts = List.of();
    boolean hidden;
    boolean alarm;
    /**
     * On by default; only metadata can opt an item out of bulk enabling.
     */
    boolean allowEnableByAll = true;
    /**
     * Only set for UNKNOWN-type items.
     */
    String appliedTargetRaw;
    boolean configType;
    /**
     * Volatile so a change made on one thread is seen by others without locking.
     */
    private volatile boolean enabled;
    /**
     * Set while the wanted state differs from the session baseline.
     */
    private volatile boolean dirty;

    DlcItem(String id, DlcType type, Path sourcePath) {
        this.id = id;
        this.type = type;
        this.sourcePath = sourcePath;
    }

    public String getId() {
        return id;
    }

    /** Logical name used by dependency, conflict and preset lists; may be null. */
    public String getIdentifier() {
        return identifier;
    }

    public DlcType getType() {
        return type;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    /** Plain display name (metadata {@code name}, else the file name); never null. */
    public String getName() {
        return name;
    }

    /** Language code to display name; never null, may be empty. */
    public Map<String, String> getDisplayNames() {
        return displayNames;
    }

    /** Language code to tooltip text; never null, may be empty. */
    public Map<String, String> getTooltips() {
        return tooltips;
    }

    /** Identifiers this item needs; never null. */
    public List<String> getDependencies() {
        return dependencies;
    }

    /** Identifiers this item cannot be enabled with; never null. */
    public List<String> getConflicts() {
        return conflicts;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isAlarm() {
        return alarm;
    }

    /** Whether "enable all" and group toggles may switch this item on. */
    public boolean isAllowEnableByAll() {
        return allowEnableByAll;
    }

    /** Raw destination of an UNKNOWN-type item, or null. */
    public String getAppliedTargetRaw() {
        return appliedTargetRaw;
    }

    /** Whether this item overwrites a config file, backing up the original first. */
    public boolean isConfigType() {
        return configType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
