/*
 * Used in a fixed order: create, then name, then data, then by, then build. The data method
 * returns a new builder typed to the list's elements.
 */
package com.valdador.pwfl.export.model;

import java.util.List;
import java.util.function.Function;

/**
 * Builds a column from a list of rows and the text that each row gives.
 */
public class ExportColumnBuilder<T> {

    private String name;
    private List<T> data;
    private Function<? super T, String> by;

    public static ExportColumnBuilder<Object> create() {
        return new ExportColumnBuilder<>();
    }

    public ExportColumnBuilder<T> name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Only the name is carried over to the new builder, so any function set with by before this
     * call is lost.
     */
    public <U> ExportColumnBuilder<U> data(List<U> data) {
        ExportColumnBuilder<U> builder = new ExportColumnBuilder<>();
        builder.name = name;
        builder.data = data;
        return builder;
    }

    public ExportColumnBuilder<T> by(Function<? super T, String> by) {
        this.by = by;
        return this;
    }

    public ExportColumn build() {
        return new ExportColumn(name, data.stream().map(by).toList());
    }
}
