/*
 * A fixed set of hex colour codes, with a lookup from a code back to its constant.
 */
package com.valdador.pwfl.web.ui;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Background colours of avatars.
 */
@Getter
@RequiredArgsConstructor
public enum DivanteColor {
    BLUE("#1e88e5"),
    GREEN("#43a047"),
    ORANGE("#fb8c00"),
    PURPLE("#8e24aa"),
    RED("#e53935"),
    TEAL("#00897b");

    private final String code;

    /**
     * Matching ignores case, so "#1E88E5" gives BLUE; an unknown or null code throws
     * IllegalArgumentException.
     */
    public static DivanteColor fromCode(String code) {
        return Arrays.stream(values()).filter(color -> color.code.equalsIgnoreCase(code)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No colour " + code));
    }
}
