package com.valdador.pwfl.workflow.assignment;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A participant (role) of a process definition.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WfParticipant {

    private String id;
    private String name;
}
