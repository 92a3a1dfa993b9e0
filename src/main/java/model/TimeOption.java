package model;

/**
 * A choice of the between-time setting: a number of seconds and its label.
 */
public class TimeOption {

    private final int value;
    private final String label;

    public TimeOption(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
