/*
 * Immutable index value with combo options, a type string and a range flag whose JSON key stays
 * isRangeActive.
 */
package com.valdador.pwfl.web.dto.archive.search;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

@Builder
record IndexValueModel(IndexComboValueModel[] comboValues, String type, @JsonProperty("isRangeActive") boolean isRangeActive) {
}
