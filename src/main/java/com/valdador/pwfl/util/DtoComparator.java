/*
 * Orders DTOs by the value of one property, read through a support function registered under that
 * property name or else through its JavaBean getter. The values are compared as Comparable. Null
 * values sort last in both directions, because DESC negates only the comparison of two non-null
 * values. Set it up with of, then the optional withSupport and withIgnoreCase calls, before
 * sorting.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.SortDirection;

import java.beans.PropertyDescriptor;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Orders DTOs by one of their properties, nulls last.
 */
public class DtoComparator<T> implements Comparator<T> {

    private final Class<T> type;
    private final String propertyName;
    private final SortDirection direction;
    /**
     * Keyed by property name; only the entry under propertyName is ever read.
     */
    private final Map<String, Function<Object, Object>> supports = new HashMap<>();
    private boolean ignoreCase;

    private DtoComparator(Class<T> type, String propertyName, SortDirection direction) {
        this.type = type;
        this.propertyName = propertyName;
        this.direction = direction;
    }

    public static <T> DtoComparator<T> of(Class<T> type, String propertyName, SortDirection direction) {
        return new DtoComparator<>(type, propertyName, direction);
    }

    /**
     * Sorts by the value of the function under that name, which the type need not have.
     */
    public DtoComparator<T> withSupport(String name, Function<Object, Object> value) {
        supports.put(name, value);
        return this;
    }

    public DtoComparator<T> withIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        return this;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(T first, T second) {
        Comparable a = value(first);
        Comparable b = value(second);
        if (a == null || b == null) {
            // Nulls are placed before the direction is applied, so DESC also keeps them last. For
            // example, null against 5 gives 1, and null against null gives 0.
            return a == b ? 0 : a == null ? 1 : -1;
        }
        // Case is ignored only when ignoreCase is set and the first value is a String, so "apple"
        // then sorts before "Banana".
        int result = ignoreCase && a instanceof String ? ((String) a).compareToIgnoreCase((String) b) : a.compareTo(b);
        return direction == SortDirection.DESC ? -result : result;
    }

    /**
     * @throws IllegalArgumentException when the type has no such readable property
     */
    private Comparable<?> value(T dto) {
        // A support function takes precedence over the getter, even when the type has that
        // property.
        if (supports.containsKey(propertyName)) {
            return (Comparable<?>) supports.get(propertyName).apply(dto);
        }
        // The descriptor is looked up again on every comparison.
        PropertyDescriptor property = BeanUtils.getPropertyDescriptor(type, propertyName);
        if (property == null || property.getReadMethod() == null) {
            throw new IllegalArgumentException("There is no property " + propertyName + " to sort by.");
        }
        return (Comparable<?>) ReflectionUtils.invokeMethod(property.getReadMethod(), dto);
    }
}
