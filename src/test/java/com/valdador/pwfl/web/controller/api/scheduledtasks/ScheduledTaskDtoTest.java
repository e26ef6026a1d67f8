/*
 * Runs inside the Spring context to turn parameter data for an in-memory task entity into stored
 * parameter rows, and then map the entity back to a DTO. An uploaded file becomes a stored custom
 * file whose id is kept, and an array is kept as JSON. The DTO takes its name, cancel flag and
 * parameter list from the annotated method that the entity names, and the task counts as available
 * only while the stored parameter types still match that method. The second test calls the static
 * working-hours check with valid and invalid combinations.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterValue;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskDto;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ScheduledTaskParameterDto;
import com.valdador.pwfl.web.controller.api.scheduledtasks.exception.ScheduledTaskInvalidHoursRangeException;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * ApplicationTest supplies the Spring context that the autowired builder, helper and file service
 * come from.
 */
class ScheduledTaskDtoTest extends ApplicationTest {

    @Autowired
    private ScheduledTaskParameterBuilder parameterBuilder;
    @Autowired
    private ScheduledTaskDtoHelper dtoHelper;
    @Autowired
    private CustomFileService customFileService;

    @Test
    void storesParametersWithUploadedFilesAndDescribesTheTaskByItsMethod() throws Exception {
        ScheduledTasksTable task = new ScheduledTasksTable();
        task.setName("Report");
        task.setClass_name(ReportTasks.class.getName());
        task.setMethod_name("report");
        task.setFirst_run(new Date(0));
        task.setPeriodValue(2L);
        task.setPeriodUnit(PeriodUnit.HOURS);
        // A data URL whose base64 payload becomes the content of the stored file. The metadata
        // supplies the file name a.txt.
        ParameterValue upload = new ParameterValue.SingleValue("data:text/plain;base64,SGk=", new ParameterValue.FileMetadata(null, "a.txt"));
        ParameterValue names = new ParameterValue.ArrayValue(List.of(new ParameterValue.SingleValue("x", null),
                new ParameterValue.SingleValue("y", null)));
        // Parameters are given by position and Class.getName type name, where [Ljava.lang.String;
        // is String[]. The optional third parameter gets no entry.
        task.getScheduled_tasks_parameters().addAll(parameterBuilder.buildTaskParameters(List.of(
                new ParameterInfo(0, "java.io.File", null, upload), new ParameterInfo(1, "[Ljava.lang.String;", null, names)), task));

        // For a file parameter, the stored value is the custom file's id.
        String fileId = task.getScheduled_tasks_parameters().get(0).getParameter_value();
        assertThat(customFileService.getFile(Long.valueOf(fileId)).getFileName()).isEqualTo("a.txt");
        assertThat(Files.readString(customFileService.getFile(Long.valueOf(fileId)).getContent())).isEqualTo("Hi");
        assertThat(task.getScheduled_tasks_parameters().get(1).getParameter_value()).isEqualTo("[\"x\",\"y\"]");

        ScheduledTaskDto dto = dtoHelper.entityToDto(task);
        assertThat(dto.getAvailable()).isTrue();
        assertThat(dto.getAnnotationName()).isEqualTo("Monthly report");
        assertThat(dto.getCancelable()).isTrue();
        assertThat(dto.isDeprecated()).isFalse();
        // The method has three parameters, so the DTO lists three values: the file id, the array
        // as a list, and null for copies, which has no stored row.
        assertThat(dto.getParameters()).extracting(parameter -> String.valueOf(parameter.getValue()))
                .containsExactly(fileId, "[x, y]", "null");
        assertThat(dto.getParameters().get(0).getValueMetadata()).extracting(ScheduledTaskParameterDto.ValueMetadata::getFileName)
                .containsExactly("a.txt");
        // The text joins the nested class's simple name, the task name and the parameter types.
        assertThat(dto.toString()).isEqualTo("ScheduledTaskDtoTest$ReportTasks#Report(File, String;, int)");

        // A stored type of String no longer matches the String[] parameter, so the task is marked
        // unavailable.
        task.getScheduled_tasks_parameters().get(1).setParameter_type("java.lang.String");
        assertThat(dtoHelper.entityToDto(task).getAvailable()).isFalse();
        // A method name that the class does not have also makes the task unavailable.
        task.setMethod_name("gone");
        assertThat(dtoHelper.entityToDto(task).getAvailable()).isFalse();
    }

    @Test
    void acceptsWorkingHoursLongerThanThePeriodAcrossMidnight() {
        ScheduledTaskDtoHelper.validateWorkingHours(null, null, null, null);
        // 22 to 2 crosses midnight and spans 24 - 22 + 2 = 4 hours. A 3-hour period fits, but a
        // 4-hour period does not, so the span must be strictly longer.
        ScheduledTaskDtoHelper.validateWorkingHours(22, 2, 3L, PeriodUnit.HOURS);
        assertThatThrownBy(() -> ScheduledTaskDtoHelper.validateWorkingHours(22, 2, 4L, PeriodUnit.HOURS))
                .isInstanceOf(ScheduledTaskInvalidHoursRangeException.class)
                .hasFieldOrPropertyWithValue("localizedMessage", "The working hours 22-2 must be longer than the period.");
        assertThatThrownBy(() -> ScheduledTaskDtoHelper.validateWorkingHours(8, null, 5L, PeriodUnit.MINUTES))
                .hasFieldOrPropertyWithValue("localizedMessage", "Give both ends of the working hours, or neither.");
        assertThatThrownBy(() -> ScheduledTaskDtoHelper.validateWorkingHours(8, 16, null, null))
                .hasFieldOrPropertyWithValue("localizedMessage", "A task that runs once has no working hours.");
        assertThatThrownBy(() -> ScheduledTaskDtoHelper.validateWorkingHours(8, 24, 5L, PeriodUnit.MINUTES))
                .hasFieldOrPropertyWithValue("localizedMessage", "The ending hour 24 is not between 0 and 23.");
        // A one-day period is longer than the 8-hour span from 8 to 16.
        assertThatThrownBy(() -> ScheduledTaskDtoHelper.validateWorkingHours(8, 16, 1L, PeriodUnit.DAYS))
                .isInstanceOf(ScheduledTaskInvalidHoursRangeException.class);
    }

    /**
     * Public and static so the helper can load it by the name stored in the entity.
     */
    public static class ReportTasks extends AbstractAdvancedTask {

        /**
         * name and cancelable are read back as the DTO's annotation name and cancel flag. copies
         * is optional, and no value is given for it.
         */
        @AdvancedTask(name = "Monthly report", cancelable = true)
        public void report(@TaskParam(name = "Template") File template, @TaskParam(name = "Names") String[] names,
                           @TaskParam(name = "Copies", optional = true) int copies) {
            taskLog.info("report");
        }
    }
}
