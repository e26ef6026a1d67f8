/*
 * Checks how EditScheduledTaskFormatter turns a task's raw audit map into display entries, and how
 * ScheduledTaskAuditParameter renders parameters as text. The formatter gets three inputs: a full
 * task copy with parameters, the same copy without them, and a map holding only an empty
 * parameters value and a unit. Then two ParameterInfo values, one file and one array, go through
 * ScheduledTaskAuditParameter.from, and their toString results are compared.
 */
package com.valdador.pwfl.audit.formatter;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.web.controller.api.scheduledtasks.ScheduledTaskAuditParameter;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;
import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ScheduledTaskFormattersTest extends ApplicationTest {

    @Test
    void formatsAChangedTaskWithOrWithoutItsParameters() {
        Map<String, String> task = Map.of("id", "7", "name", "CopyArchive", "periodValue", "5", "periodUnit", "hour",
                "active", "true", "savehistory", "false;true");
        // The edited copy is a HashMap so that a parameters entry can be added, because the map
        // from Map.of cannot be changed.
        HashMap<String, String> edited = new HashMap<>(task);
        edited.put("parameters", "0 -> Invoices, 1 -> 3");

        // savehistory holds the old and new values split by ';', so 'false;true' is expected as
        // 'No > Yes', and periodValue 5 with unit hour is expected as '5 hours'.
        assertThat(new EditScheduledTaskFormatter().format(edited)).containsEntry("SCHEDULED_TASK_ID", "7")
                .containsEntry("PERIOD", "5 hours").containsEntry("ACTIVE", "Yes")
                .containsEntry("SCHEDULED_TASK_SAVE_HISTORY", "No > Yes")
                .containsEntry("SCHEDULED_TASK_PARAMETERS", "0 -> Invoices, 1 -> 3");
        assertThat(new EditScheduledTaskFormatter().format(new HashMap<>(task))).containsEntry("PERIOD", "5 hours")
                .doesNotContainKey("SCHEDULED_TASK_PARAMETERS");
        // With no periodValue, PERIOD is expected to read None even though a unit is given.
        assertThat(new EditScheduledTaskFormatter().format(new HashMap<>(Map.of("parameters", "", "periodUnit", "week"))))
                .containsEntry("PERIOD", "None");

        ParameterValue file = new ParameterValue.SingleValue("data:text/plain;base64,SGk=", new ParameterValue.FileMetadata(12L, "a.txt"));
        ParameterValue list = new ParameterValue.ArrayValue(List.of(new ParameterValue.SingleValue("a", null),
                new ParameterValue.SingleValue("b", null)));
        // The file parameter has no name, so it renders by index 0 and the 12 from its metadata.
        // The array renders by its name, keys, with its values joined in brackets.
        assertThat(List.of(ScheduledTaskAuditParameter.from(new ParameterInfo(0, "java.io.File", null, file)),
                ScheduledTaskAuditParameter.from(new ParameterInfo(1, "[Ljava.lang.String;", "keys", list))))
                .extracting(ScheduledTaskAuditParameter::toString).containsExactly("0 -> 12", "keys -> [a, b]");
    }
}
