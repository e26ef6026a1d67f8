/*
 * Lombok's @Value makes this an immutable bundle of result columns, search extras,
 * group-acceptance data and display flags, and @Builder supplies the way to build it.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class AdvanceSearchResultContext {
    List<AdvanceSearchResultColumnDto> advanceSearchResultColumns;
    AdvanceProcessSearchExtras advanceProcessSearchExtras;
    boolean isAdminMode;
    boolean isActivitySearch;
    boolean isCaptchaConfirmation;
    boolean showSearchResultOnResult;
    GroupAcceptanceContextDto groupAcceptanceContext;
    boolean showOnlyLatestActivityDetails;

}
