package com.selladex.dlc_manager.core;

/**
 * Kind of a DLC item. The declaration order is the order in which the screens show groups and
 * filters. Each type's translation key is {@code dlc_manager.type.<name>} (UNKNOWN is "other").
 */
public enum DlcType {
    MOD("dlc_manager.type.mod"),
    TACZ_PACK("dlc_manager.type.tacz_pack"),
    RESOURCE_PACK("dlc_manager.type.resource_pack"),
    DATA_PACK("dlc_manager.type.data_pack"),
    UNKNOWN("dlc_manager.type.other");

    /**
     * The server listing prints each type's lower-case name, and "other" for UNKNOWN, which
     * matches the last part of these keys.
     */
    private final String displayKey;

    DlcType(String displayKey) {
        this.displayKey = displayKey;
    }

    public String getDisplayKey() {
        return displayKey;
    }
}
