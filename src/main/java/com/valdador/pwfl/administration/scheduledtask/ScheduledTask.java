package com.valdador.pwfl.administration.scheduledtask;

/**
 * A scheduled task that a plug-in contributes as a component, by the class that holds its method.
 */
public interface ScheduledTask {

    String getId();

    String getClassName();
}
