package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.core.Ordered;

/**
 * A tab of a page's tab menu.
 */
@Getter
@AllArgsConstructor
public class TabMenuData implements Ordered {

    private final String key;
    private final String label;
    private final String path;
    private final int order;
}
