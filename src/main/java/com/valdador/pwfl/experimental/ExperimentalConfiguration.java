/*
 * Gives code outside Spring the Experimental bean, looked up through SpringContext on each call.
 */
package com.valdador.pwfl.experimental;

import com.valdador.pwfl.util.SpringContext;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ExperimentalConfiguration {

    public static Experimental getExperimentalInstance() {
        return SpringContext.getBean(Experimental.class);
    }
}
