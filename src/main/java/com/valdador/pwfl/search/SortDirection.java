/*
 * Sort order; DtoComparator negates its non-null comparison for DESC.
 */
package com.valdador.pwfl.search;

public enum SortDirection {
    ASC,
    DESC
}
