package com.valdador.plugin.framework.web.support;

import java.util.function.BooleanSupplier;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A menu entry that a plug-in adds to a section of a page.
 */
@Getter
@AllArgsConstructor
public class MenuEntry {

    private final String section;
    private final String key;
    private final String label;
    private final String linkPath;
    private final int order;
    private final BooleanSupplier condition;

    public boolean meetsCondition() {
        return condition.getAsBoolean();
    }
}
