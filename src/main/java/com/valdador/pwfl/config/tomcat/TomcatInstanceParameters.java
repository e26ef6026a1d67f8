/*
 * Carries the server's cluster role, as TomcatService reports it.
 */
package com.valdador.pwfl.config.tomcat;

import lombok.Value;

@Value
public class TomcatInstanceParameters {

    ServerMode serverMode;
}
