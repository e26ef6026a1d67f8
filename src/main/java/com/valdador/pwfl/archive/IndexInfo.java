package com.valdador.pwfl.archive;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An index of a document with its value.
 */
@Getter
@AllArgsConstructor
public class IndexInfo {

    private Long id;
    private String name;
    private Object value;
    private IndexType type;
    private List<String> comboValues;
}
