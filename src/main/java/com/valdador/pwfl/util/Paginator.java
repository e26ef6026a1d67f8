package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

/**
 * Pages of a list that is already whole in memory.
 */
public class Paginator<T> {

    private final List<T> all;

    private Paginator(List<T> all) {
        this.all = all;
    }

    public static <T> Paginator<T> forAll(List<T> all) {
        return new Paginator<>(all);
    }

    /**
     * The items from start (0 when null), at most limit of them (all when null).
     */
    public CountedResult<T> viewPageByOffset(Integer start, Integer limit) {
        int from = Math.min(start == null ? 0 : start, all.size());
        int to = limit == null ? all.size() : Math.min(from + limit, all.size());
        return new CountedResult<>(all.size(), all.subList(from, to));
    }
}
