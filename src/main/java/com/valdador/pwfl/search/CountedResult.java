package com.valdador.pwfl.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page of results with the number of all results.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountedResult<T> {

    private long total;
    private List<T> data;
}
