package org.tornenex.genee.application;

/**
 * One named value recorded in a {@link History}.
 */
public class HistoryParameter {

    private final String key;

    private final String value;

    public HistoryParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? key : key + ": " + value;
    }
}
