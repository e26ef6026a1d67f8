/*
 * Shared lookups for scheduled task code: whether a class belongs to a plug-in's ScheduledTask
 * module, and how stored parameter values are read and built. Each read decides the storage form
 * through findComponentParameterId. A component task's parameter has a JSON id, and its value sits
 * inside that object. Other tasks' values are read raw or as a JSON array.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * What the scheduled task code shares about tasks and their parameters. Values of a plug-in's
 * component task are stored as JSON with the component's parameter id ({"id":..,"value":..} or
 * {"id":..,"values":[..]}); arrays of other tasks as JSON arrays.
 */
@Component
@RequiredArgsConstructor
public class ScheduledTaskHelper {

    private static final String FILE = "java.io.File";

    private final ModuleAccessor moduleAccessor;

    /**
     * The type's name without its package, such as "String" for "java.lang.String".
     */
    public static String simpleClassName(String type) {
        // Keeps what follows the last dot: "java.lang.String" gives "String", a name without a dot
        // comes back whole, and "[Ljava.io.File;" gives "File;".
        return type == null ? null : type.substring(type.lastIndexOf('.') + 1);
    }

    public boolean isComponent(ScheduledTasksTable task) {
        return isComponent(task.getClass_name());
    }

    public boolean isComponent(String className) {
        return getComponent(className) != null;
    }

    /**
     * The plug-in's component task whose method is in that class, or null.
     */
    public ScheduledTask getComponent(String className) {
        // Compares the exact class name with each module's ScheduledTask and takes the first
        // match.
        return moduleAccessor.getModules(ScheduledTask.class).stream().map(Module::getObject)
                .filter(task -> task.getClassName().equals(className)).findFirst().orElse(null);
    }

    public Optional<String> findComponentParameterId(ScheduledTasksParametersTable parameter) {
        // A parameter without a task, or one whose task is not a component, is read in the plain
        // form.
        if (parameter.getScheduled_task() == null || !isComponent(parameter.getScheduled_task())) {
            return Optional.empty();
        }
        // Parses the stored value as a JSON object, which throws JSONException when it is not one;
        // a missing id gives empty.
        return Optional.ofNullable(new JSONObject(parameter.getParameter_value()).optString("id", null));
    }

    public String getParameterValue(ScheduledTasksParametersTable parameter) {
        // The form follows the id, so a component value without an id is returned as stored.
        return getParameterValue(parameter, findComponentParameterId(parameter).isPresent());
    }

    public String getParameterValue(ScheduledTasksParametersTable parameter, boolean component) {
        // Component form {"id":"p1","value":"5"} gives "5"; a missing value gives null.
        return component ? new JSONObject(parameter.getParameter_value()).optString("value", null) : parameter.getParameter_value();
    }

    public List<String> getParameterValues(ScheduledTasksParametersTable parameter) {
        return getParameterValues(parameter, findComponentParameterId(parameter).isPresent());
    }

    public List<String> getParameterValues(ScheduledTasksParametersTable parameter, boolean component) {
        // getJSONArray throws when the component object has no values array.
        JSONArray array = component ? new JSONObject(parameter.getParameter_value()).getJSONArray("values")
                : new JSONArray(parameter.getParameter_value());
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getString(i));
        }
        return values;
    }

    /**
     * The stored value at the position, or null.
     */
    public String getParameterValue(ScheduledTasksTable task, Integer position) {
        return parameterAt(task, position).map(this::getParameterValue).orElse(null);
    }

    public List<String> getParameterValues(ScheduledTasksTable task, Integer position) {
        // An empty list when nothing is stored at the position.
        return parameterAt(task, position).map(this::getParameterValues).orElse(List.of());
    }

    public boolean isFileType(String type) {
        return FILE.equals(type);
    }

    public boolean isFileTypeArray(String type) {
        // "[Ljava.io.File;" is the Class.getName form of File[].
        return ("[L" + FILE + ";").equals(type);
    }

    /**
     * Builds the component form that getParameterValue reads back, e.g. an object with id p1 and
     * value 5.
     */
    public String createSingleJsonValue(String componentParameterId, String value) {
        return new JSONObject().put("id", componentParameterId).put("value", value).toString();
    }

    public String createArrayJsonValue(String componentParameterId, List<String> values) {
        return new JSONObject().put("id", componentParameterId).put("values", new JSONArray(values)).toString();
    }

    private static Optional<ScheduledTasksParametersTable> parameterAt(ScheduledTasksTable task, Integer position) {
        // position is the receiver of equals, so a null position throws NullPointerException; the
        // first match wins.
        return task.getScheduled_tasks_parameters().stream()
                .filter(parameter -> position.equals(parameter.getParameter_position())).findFirst();
    }
}
