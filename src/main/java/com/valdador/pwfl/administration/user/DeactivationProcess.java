package com.valdador.pwfl.administration.user;

import java.util.List;

import lombok.Value;

/**
 * A process definition of the deactivation, with its participants.
 */
@Value
public class DeactivationProcess {

    String name;
    String processDefId;
    String description;
    String packageId;
    List<DeactivationParticipant> participants;
}
