/*
 * Stand-in for the Shark workflow engine's XPDL model (org.enhydra.shark), which no package
 * registry serves: only the members that this application calls. XpdlPackageManager fills it from
 * the XPDL files of the data folder.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XPDL package: the workflow process definitions of one file.
 */
public class Package {

    private final String id;
    private final Map<String, WorkflowProcess> processes = new LinkedHashMap<>();

    public Package(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void add(WorkflowProcess process) {
        processes.put(process.getId(), process);
    }

    public WorkflowProcess getWorkflowProcess(String id) {
        return processes.get(id);
    }
}
