/*
 * Turns the parameter list sent for a scheduled task into parameter rows for that task, and stores
 * any file content carried by file-typed parameters. Each incoming parameter is handled as a
 * single or an array value. File parameters are first written to custom file storage, and their
 * DTO value is replaced in place with the stored file id. The value is then serialized as plain
 * text, a JSON array, or, for component tasks, through the helper's JSON wrappers. A null task id
 * selects between creating new files and reusing the ids already stored for the parameter's
 * position.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.customfile.CustomFile;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ScheduledTaskParameterBuilder {

    @Autowired
    private CustomFileService customFileService;
    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;

    public ScheduledTaskParameterBuilder(CustomFileService customFileService, ScheduledTaskHelper scheduledTaskHelper) {
        this.customFileService = customFileService;
        this.scheduledTaskHelper = scheduledTaskHelper;
    }

    /**
     * Returns one unsaved row per incoming parameter, in input order, with the position taken from
     * the DTO. File creation, renaming and deletion done along the way run inside this
     * transaction.
     */
    @Transactional
    public List<ScheduledTasksParametersTable> buildTaskParameters(List<ParameterInfo> dtoParamList, ScheduledTasksTable task) throws IOException, JSONException {

        boolean isComponent = scheduledTaskHelper.isComponent(task.getClass_name());

        List<ScheduledTasksParametersTable> paramList = new LinkedList<>();

        for (ParameterInfo dtoParam : dtoParamList) {
            String paramValue;
            String dtoParamType = dtoParam.getType();

            // The cast below matches isArray, since only ArrayValue answers true.
            if (dtoParam.getValue().isArray()) {
                // array param type
                ParameterValue.ArrayValue dtoValues = (ParameterValue.ArrayValue) dtoParam.getValue();
                // This rewrites each element's value to its file id before the values are
                // collected below, so stored rows hold ids rather than upload data.
                if (scheduledTaskHelper.isFileTypeArray(dtoParamType)) {
                    saveFileArrayParameter(task, dtoParam, dtoValues);
                }
                if (isComponent) {
                    String componentParamId = dtoParam.getComponentParameterId();
                    List<String> paramValues = dtoValues.getValue().stream().map(ParameterValue.SingleValue::getValue).collect(Collectors.toList());
                    paramValue = scheduledTaskHelper.createArrayJsonValue(componentParamId, paramValues);
                } else {
                    // Non-component arrays become a plain JSON array of the element values, for
                    // example elements "a" and "b" give ["a","b"].
                    paramValue = listToValue(dtoValues.getValue());
                }
            } else {
                // simple param type
                ParameterValue.SingleValue dtoValue = (ParameterValue.SingleValue) dtoParam.getValue();
                if (scheduledTaskHelper.isFileType(dtoParamType)) {
                    saveFileParameter(task, dtoParam, dtoValue);
                }
                // This is read after saveFileParameter, so for file types it is the file id
                // string, not the encoded upload.
                paramValue = dtoValue.getValue();
                if (isComponent) {
                    String componentParamId = dtoParam.getComponentParameterId();
                    paramValue = scheduledTaskHelper.createSingleJsonValue(componentParamId, paramValue);
                }
            }
            paramList.add(new ScheduledTasksParametersTable(task, dtoParamType, paramValue, dtoParam.getPosition()));

        }

        return paramList;
    }


    /**
     * For a new task it always creates a file, writing empty content if nothing was uploaded. For
     * an existing task it keeps the file id stored at this position and overwrites and renames
     * that file only when new content was uploaded. In both cases the DTO value ends up as the
     * file id.
     */
    private void saveFileParameter(ScheduledTasksTable task, ParameterInfo param, ParameterValue.SingleValue singleValue) throws IOException {

        FileInfo fileInfo = readFileInfo(singleValue);
        String fileName = fileInfo.getFileName();
        byte[] content = fileInfo.getContent();

        if (isNewTask(task)) {
            Long id = customFileService.createNewFile(fileName);
            CustomFile file = customFileService.getFile(id);
            try (OutputStream outputStream = file.openOutputStream()) {
                outputStream.write(content);
            }
            singleValue.setValue(id.toString());
        } else {
            // Any fileId in the incoming metadata is ignored here. The stored value must parse as
            // a Long whenever content is uploaded.
            String fileId = scheduledTaskHelper.getParameterValue(task, param.getPosition());
            if (fileInfo.isUploaded()) {
                Long id = Long.valueOf(fileId);
                CustomFile file = customFileService.getFile(id);
                customFileService.changeFileName(id, fileName);
                try (OutputStream outputStream = file.openOutputStream()) {
                    outputStream.write(content);
                }
            }
            singleValue.setValue(fileId);
        }

    }

    /**
     * Loads the file ids already stored at this position, which is an empty list for a new task.
     * It deletes stored files that no incoming element still references, then creates, keeps or
     * overwrites a file for each element and sets each element's value to its file id. Every
     * element must carry metadata.
     */
    private void saveFileArrayParameter(ScheduledTasksTable task, ParameterInfo param, ParameterValue.ArrayValue arrayValue) throws IOException {

        List<String> values = new LinkedList<>();

        if (!isNewTask(task)) {
            values = scheduledTaskHelper.getParameterValues(task, param.getPosition());
        }

        List<ParameterValue.SingleValue> dtoValues = arrayValue.getValue();

        // Only previously stored ids are considered, so files created in the loop below are never
        // deleted here.
        deleteOrphanFiles(values, dtoValues);

        for (ParameterValue.SingleValue singleValue : dtoValues) {
            FileInfo fileInfo = readFileInfo(singleValue);
            Optional<Long> fileId = Optional.ofNullable(fileInfo.getFileId());
            String fileName = fileInfo.getFileName();
            byte[] content = fileInfo.getContent();

            // add new file
            if (!fileId.isPresent()) {
                Long id = customFileService.createNewFile(fileName);
                CustomFile newFile = customFileService.getFile(id);
                try (OutputStream outputStream = newFile.openOutputStream()) {
                    outputStream.write(content);
                }
                singleValue.setValue(id.toString());
            }
            // keep or replace existing file
            else {
                Long fileIdValue = fileId.get();
                // An element may only refer to files already stored for this parameter. For
                // example, with stored ids "5" and "7", an element naming file 9 throws.
                if (!belongsToParameter(values, fileIdValue)) {
                    throw new IllegalArgumentException("File " + fileIdValue + " is not assigned to parameter at position " + param.getPosition());
                }
                if (fileInfo.isUploaded()) {
                    CustomFile file = customFileService.getFile(fileIdValue);
                    customFileService.changeFileName(fileIdValue, fileName);
                    try (OutputStream outputStream = file.openOutputStream()) {
                        outputStream.write(content);
                    }
                }
                singleValue.setValue(fileIdValue.toString());
            }
        }
    }


    /**
     * Linear scan that parses each stored value as a Long, so a non-numeric stored value throws
     * NumberFormatException.
     */
    private boolean belongsToParameter(List<String> values, Long fileId) {
        for (String value : values) {
            if (fileId.equals(Long.valueOf(value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stored id is deleted when no incoming element's metadata names it. For example, with
     * stored ids "5" and "7" and incoming fileIds 5 and null, file 7 is deleted and file 5 is
     * kept.
     */
    private void deleteOrphanFiles(List<String> values, List<ParameterValue.SingleValue> dtoValues) {
        for (String value : values) {
            Long id = Long.valueOf(value);
            boolean shouldFileBeRemoved = dtoValues.stream().noneMatch(singleValue -> {
                ParameterValue.FileMetadata metadata = singleValue.getMetadata();
                Optional<Long> fileId = Optional.ofNullable(metadata.getFileId());
                return fileId.isPresent() && fileId.get().equals(id);
            });

            if (shouldFileBeRemoved) {
                customFileService.deleteFile(id);
            }
        }
    }

    /**
     * The value is expected to hold a data-URL-style string. Everything after the first "base64,"
     * marker is decoded, and the offset of 7 is that marker's length. Without the marker the
     * parameter counts as not uploaded and its content is an empty array. The fileId and fileName
     * come from metadata, which must not be null.
     */
    public FileInfo readFileInfo(ParameterValue.SingleValue fileValue) {
        ParameterValue.FileMetadata metadata = fileValue.getMetadata();
        Long fileId = metadata.getFileId();
        String fileName = metadata.getFileName();
        String data = fileValue.getValue();
        int headerIndex = data.indexOf("base64,");
        boolean isFileUploaded = headerIndex != -1;
        byte[] content = new byte[0];
        if (isFileUploaded) {
            String encodedContent = data.substring(headerIndex + 7);
            content = Base64.getDecoder().decode(encodedContent);
        }
        return new FileInfo(fileId, fileName, content, isFileUploaded);
    }

    /**
     * A null id marks a task that has no stored parameters yet.
     */
    private boolean isNewTask(ScheduledTasksTable task) {
        return task.getId() == null;
    }


    private String listToValue(List<ParameterValue.SingleValue> values) {
        List<String> valuesTokens = values.stream().map(ParameterValue.SingleValue::getValue).collect(Collectors.toList());
        return new JSONArray(valuesTokens).toString();
    }


    /**
     * This constructor leaves both collaborators to the field injection above.
     */
    public ScheduledTaskParameterBuilder() {
    }
}
