package com.valdador.pwfl.administration.processHeaderField;

/**
 * What a process header can show; each is named by the message "PROCESS_HEADER_FIELD_TYPE_" + name.
 */
public enum ProcessHeaderFieldType {
    PROCESS_NAME,
    PROCESS_DESCRIPTION,
    PROCESS_INITIATOR,
    PROCESS_START_DATE,
    PROCESS_STATE,
    ACTIVITY_NAME,
    ACTIVITY_DEADLINE
}
