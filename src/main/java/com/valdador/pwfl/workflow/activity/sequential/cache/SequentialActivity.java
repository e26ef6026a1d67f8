package com.valdador.pwfl.workflow.activity.sequential.cache;

import lombok.Value;

/**
 * An activity of a list that the user works through one after another.
 */
@Value
public class SequentialActivity {

    String processId;
    String activityId;
}
