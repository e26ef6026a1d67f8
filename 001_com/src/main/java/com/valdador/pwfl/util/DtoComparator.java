package com.valdador.pwfl.util;

import com.valdador.pwfl.search.SortDirection;

import java.beans.PropertyDescriptor;
import java.util.Comparator;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Orders DTOs by one of their properties, nulls last.
 */
public class DtoComparator<T> implements Comparator<T> {

    private final PropertyDescriptor property;
    private final SortDirection direction;
    private boolean ignoreCase;

    private DtoComparator(PropertyDescriptor property, SortDirection direction) {
        this.property = property;
        this.direction = direction;
    }

    /**
     * @throws IllegalArgumentException when the type has no such readable property
     */
    public static <T> DtoComparator<T> of(Class<T> type, String propertyName, SortDirection direction) {
        PropertyDescriptor property = BeanUtils.getPropertyDescriptor(type, propertyName);
        if (property == null || property.getReadMethod() == null) {
            throw new IllegalArgumentException("There is no property " + propertyName + " to sort by.");
        }
        return new DtoComparator<>(property, direction);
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
            return a == b ? 0 : a == null ? 1 : -1;
        }
        int result = ignoreCase && a instanceof String ? ((String) a).compareToIgnoreCase((String) b) : a.compareTo(b);
        return direction == SortDirection.DESC ? -result : result;
    }

    private Comparable<?> value(T dto) {
        return (Comparable<?>) ReflectionUtils.invokeMethod(property.getReadMethod(), dto);
    }
}
