/*
 * Stand-in for the Shark workflow engine's XPDL model (org.enhydra.shark), which no package
 * registry serves: only the members that this application calls. XpdlPackageManager fills it from
 * the XPDL files of the data folder.
 */
package org.enhydra.shark.xpdl.elements;

/**
 * An activity of a workflow process definition.
 */
public class Activity {

    private final String id;
    private final String name;

    public Activity(String id, String name) {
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
