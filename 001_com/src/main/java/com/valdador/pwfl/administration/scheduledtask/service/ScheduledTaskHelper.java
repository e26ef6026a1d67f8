package com.valdador.pwfl.administration.scheduledtask.service;

import org.springframework.stereotype.Component;

/**
 * What the scheduled task code shares about tasks and their parameters.
 */
@Component
public class ScheduledTaskHelper {

    /**
     * The type's name without its package, such as "String" for "java.lang.String"; arrays keep
     * their "[" prefix.
     */
    public static String simpleClassName(String type) {
        return type == null ? null : type.substring(type.lastIndexOf('.') + 1);
    }
}
