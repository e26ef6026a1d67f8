package com.valdador.pwfl.experimental;

public enum ExperimentalFeature {
    NEW_CALENDAR,
    NEW_SEARCH_FORM
}
