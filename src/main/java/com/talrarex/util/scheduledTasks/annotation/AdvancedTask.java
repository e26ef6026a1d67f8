package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method that runs as a scheduled task, with its name and description (message keys when the
 * translator is I18N).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask {

    String name();

    String description() default "";

    String category() default "";

    boolean cancelable() default false;

    Translator translator() default Translator.NONE;

    enum Translator {
        NONE,
        I18N
    }
}
