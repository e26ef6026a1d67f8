package com.valdador.pwfl.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Maps {

    /**
     * A new map with the same keys, in the same order, and each value mapped from its entry.
     */
    public static <K, V, R> Map<K, R> mapValues(Map<K, V> map, BiFunction<? super K, ? super V, ? extends R> mapper) {
        Map<K, R> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, mapper.apply(key, value)));
        return result;
    }
}
