package com.valdador.pwfl.web.dto.archive.search;

/**
 * Model for {@link IndexValueModel}
 */
record IndexComboValueModel(String name, String value) {}
