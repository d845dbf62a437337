package com.selladex.dlc_manager.client.required;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session state of required entries, kept in memory only: the applied state first seen for each
 * identifier this session (the baseline) and the state the user asked for since (the override).
 * An entry is pending, and a restart is due, while its override differs from its baseline.
 * Null identifiers are ignored. Thread-safe.
 */
public final class DlcRequiredRuntimeState {
    private static final Map<String, Boolean> BASELINES = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> OVERRIDES = new ConcurrentHashMap<>();

    private DlcRequiredRuntimeState() {
    }

    /** Records {@code current} as the baseline when there is none yet; returns the baseline. */
    public static boolean getBaseline(String id, boolean current) {
        if (id == null) {
            return current;
        }
        // The first value recorded for an identifier sticks, even under concurrent calls: first
        // true, later false, returns true both times.
        return BASELINES.computeIfAbsent(id, key -> current);
    }

    public static boolean getDesired(String id, boolean applied) {
        Boolean override = id == null ? null : OVERRIDES.get(id);
        return override != null ? override : applied;
    }

    public static void setOverride(String id, boolean desired) {
        if (id != null) {
            OVERRIDES.put(id, desired);
        }
    }

    /**
     * Compared with the baseline passed in, not the stored one; without an override nothing is
     * pending.
     */
    public static boolean isPending(String id, boolean baseline) {
        Boolean override = id == null ? null : OVERRIDES.get(id);
        return override != null && override != baseline;
    }

    /**
     * Overrides for identifiers that never got a baseline do not count.
     */
    public static boolean hasPendingChanges() {
        for (Map.Entry<String, Boolean> entry : OVERRIDES.entrySet()) {
            Boolean baseline = BASELINES.get(entry.getKey());
            if (baseline != null && !baseline.equals(entry.getValue())) {
                return true;
            }
        }
        return false;
    }
}
