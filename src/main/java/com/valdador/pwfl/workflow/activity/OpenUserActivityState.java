package com.valdador.pwfl.workflow.activity;

/**
 * Which of the user's activities the work list shows, by the value of its "activityState" parameter.
 */
public enum OpenUserActivityState {
    OPEN("open");

    private final String value;

    OpenUserActivityState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
