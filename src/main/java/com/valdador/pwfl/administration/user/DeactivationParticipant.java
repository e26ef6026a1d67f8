package com.valdador.pwfl.administration.user;

import java.util.List;

import lombok.Value;

/**
 * A participant of a process definition, with its activities in the deactivation.
 */
@Value
public class DeactivationParticipant {

    String id;
    String name;
    List<DeactivationActivity> activities;
}
