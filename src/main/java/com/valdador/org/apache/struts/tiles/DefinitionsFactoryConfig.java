package com.valdador.org.apache.struts.tiles;

import lombok.Getter;
import lombok.Setter;

/**
 * Where the tile definitions are and how to read them.
 */
@Getter
@Setter
public class DefinitionsFactoryConfig {

    /** Web application paths, separated by commas. */
    private String definitionConfigFiles;
    private boolean parserValidate = true;
}
