package com.valdador.pwfl.web.dto.calendar;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether an event of a process calendar was changed, and what was wrong otherwise.
 */
@Getter
@AllArgsConstructor
public class ProcessEventResult {

    private boolean success;
    private String processId;
    private List<String> errors;

    public ProcessEventResult(boolean success) {
        this(success, null, List.of());
    }
}
