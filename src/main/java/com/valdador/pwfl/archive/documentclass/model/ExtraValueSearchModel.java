package com.valdador.pwfl.archive.documentclass.model;

import lombok.Getter;
import lombok.Setter;

/**
 * How a searched value is shown in results.
 */
@Getter
@Setter
public class ExtraValueSearchModel {

    private boolean showColumn;
}
