package com.valdador.pwfl.form.web.controller.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The activity to go to, when there is one.
 */
@Getter
@AllArgsConstructor
public class SequentialActivityResponse {

    private final boolean found;
    private final SequentialActivity activity;

    public SequentialActivityResponse(boolean found) {
        this(found, null);
    }
}
