package com.valdador.pwfl.config.tomcat;

/**
 * The part of a server in a cluster; a single server is the master.
 */
public enum ServerMode {
    MASTER,
    SLAVE
}
