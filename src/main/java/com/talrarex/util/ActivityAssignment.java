package com.talrarex.util;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An activity of the user's work list, with the page that opens it.
 */
@Getter
@AllArgsConstructor
public class ActivityAssignment {

    private final String processId;
    private final String processName;
    private final String processDescription;
    private final String activityId;
    private final String activityName;
    private final Date activityStart;
    private final String link;
}
