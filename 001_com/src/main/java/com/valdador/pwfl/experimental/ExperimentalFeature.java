package com.valdador.pwfl.experimental;

public enum ExperimentalFeature {
    NEW_CALENDAR
}
