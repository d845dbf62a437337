package com.selladex.dlc_manager.client.required;

/**
 * One entry of a required entry's {@code dependencies} list: the identifier of another required
 * entry (a string, or an object with {@code identifier}).
 */
public class DlcRequiredDependency {
    private final String identifier;

    /**
     * Created only within this package. The identifier is kept exactly as passed.
     */
    DlcRequiredDependency(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
