package com.valdador.pwfl.workflow.process;

import lombok.Getter;
import lombok.Setter;

/**
 * A kind of process that users start: a process definition with its presentation.
 */
@Getter
@Setter
public class ProcessType {

    private String packageId;
    private String processDefId;
    private String name;
    private String description;
    private String translatedAbbreviation;
    private String iconColor;
}
