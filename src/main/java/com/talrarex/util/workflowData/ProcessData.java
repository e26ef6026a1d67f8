package com.talrarex.util.workflowData;

import com.talrarex.util.XpdlPackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.Package;

/**
 * Data of the process definitions.
 */
public class ProcessData {

    /**
     * The names of the definition's variables by their ids; empty for an unknown definition.
     */
    public static Map<String, Object> getProcessVariableIdNameMap(String processDefId) {
        Map<String, Object> names = new LinkedHashMap<>();
        Package xpdlPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        if (xpdlPackage != null) {
            xpdlPackage.getWorkflowProcess(processDefId).getDataFields()
                    .forEach(dataField -> names.put(dataField.getId(), dataField.getName()));
        }
        return names;
    }
}
