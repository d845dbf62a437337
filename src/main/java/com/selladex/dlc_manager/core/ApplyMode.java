package com.selladex.dlc_manager.core;

/**
 * How the manager screen finishes an apply: offer a restart, or try a resource reload first.
 * Label keys are {@code dlc_manager.apply_mode.restart_only} and {@code .try_hot_reload}.
 */
public enum ApplyMode {
    RESTART_ONLY("dlc_manager.apply_mode.restart_only"),
    TRY_HOT_RELOAD("dlc_manager.apply_mode.try_hot_reload");

    private final String labelKey;

    ApplyMode(String labelKey) {
        this.labelKey = labelKey;
    }

    /**
     * This is a translation key, not display text. Resolve it through the language system before
     * showing it.
     */
    public String getLabelKey() {
        return labelKey;
    }
}
