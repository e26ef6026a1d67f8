/*
 * Stand-in for the Shark workflow engine's XPDL model (org.enhydra.shark), which no package
 * registry serves: only the members that this application calls. XpdlPackageManager fills it from
 * the XPDL files of the data folder.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities of a workflow process definition.
 */
public class Activities {

    private final List<Activity> activities = new ArrayList<>();

    public void add(Activity activity) {
        activities.add(activity);
    }

    public List<Activity> toElements() {
        return new ArrayList<>(activities);
    }
}
