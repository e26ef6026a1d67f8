package com.valdador.pwfl.archive;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Which documents of a process may be detached from it.
 */
@Getter
@RequiredArgsConstructor
public enum DocumentDetachProtectionTypes {
    DEFAULT("default"),
    ONLY_ADDED_HERE("onlyAddedHere"),
    ALWAYS("always");

    private final String type;
}
