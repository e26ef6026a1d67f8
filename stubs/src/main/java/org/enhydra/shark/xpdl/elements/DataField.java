/*
 * Stand-in for the Shark workflow engine's XPDL model (org.enhydra.shark), which no package
 * registry serves: only the members that this application calls. XpdlPackageManager fills it from
 * the XPDL files of the data folder.
 */
package org.enhydra.shark.xpdl.elements;

/**
 * A variable of a workflow process definition.
 */
public class DataField {

    private final String id;
    private final String name;

    public DataField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
