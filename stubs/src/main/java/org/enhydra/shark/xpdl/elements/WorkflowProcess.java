/*
 * Stand-in for the Shark workflow engine's XPDL model (org.enhydra.shark), which no package
 * registry serves: only the members that this application calls. XpdlPackageManager fills it from
 * the XPDL files of the data folder.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A workflow process definition of a package.
 */
public class WorkflowProcess {

    private final String id;
    private final String name;
    private final Activities activities = new Activities();
    private final Map<String, DataField> dataFields = new LinkedHashMap<>();

    public WorkflowProcess(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Activities getActivities() {
        return activities;
    }

    public void add(DataField dataField) {
        dataFields.put(dataField.getId(), dataField);
    }

    public DataField getDataField(String id) {
        return dataFields.get(id);
    }

    public Collection<DataField> getDataFields() {
        return dataFields.values();
    }
}
