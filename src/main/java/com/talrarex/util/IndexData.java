package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The stored value of an index of a found document.
 */
@Getter
@AllArgsConstructor
public class IndexData {

    private Long id;
    private String value;
}
