package com.valdador.pwfl.config.tomcat;

import org.springframework.stereotype.Service;

/**
 * The Tomcat instance that runs the system. It runs alone, so it is the master.
 */
@Service
public class TomcatService {

    public TomcatInstanceParameters getTomcatInstanceParameters() {
        return new TomcatInstanceParameters(ServerMode.MASTER);
    }
}
