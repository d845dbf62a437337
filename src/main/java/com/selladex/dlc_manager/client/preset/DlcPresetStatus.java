package com.selladex.dlc_manager.client.preset;

/**
 * How far a preset is in effect: ON when it is enabled and every DLC it names exists and is on,
 * PART when it is enabled but some of them are not, OFF when it is not enabled.
 */
public enum DlcPresetStatus {
    ON,
    /**
     * Enabled, but at least one named DLC is missing or off.
     */
    PART,
    OFF
}
