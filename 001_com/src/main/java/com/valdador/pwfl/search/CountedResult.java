package com.valdador.pwfl.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A page of results with the number of all results.
 */
@Getter
@AllArgsConstructor
public class CountedResult<T> {

    private final long total;
    private final List<T> data;
}
