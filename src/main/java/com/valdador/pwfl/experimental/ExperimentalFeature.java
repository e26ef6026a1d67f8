/*
 * Features that Experimental switches on when their names appear in its setting.
 */
package com.valdador.pwfl.experimental;

public enum ExperimentalFeature {
    MAINTENANCE_MODE,
    NEW_CALENDAR,
    NEW_DOCUMENT_SEARCH_RESULTS,
    NEW_SEARCH_FORM,
    SEQUENTIAL_ACTIVITIES
}
