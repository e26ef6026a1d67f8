/*
 * Checks the shared Formatter helpers and several audit formatters that turn an action's
 * parameters into display entries. The first test installs a process definition and a Polish
 * translation file in the process folder. It then reads process and activity names through
 * I18Nxpdl for two locales, getting back the given id when nothing is found. The other tests pass
 * parameter maps in which a changed value is written as old;new and expect old > new, with true
 * and false mostly shown as Yes and No.
 */
package com.valdador.pwfl.audit.formatter;

import static org.assertj.core.api.Assertions.assertThat;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.ApplicationTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FormatterTest extends ApplicationTest {

    @Test
    void namesProcessesAndActivitiesByTheirTranslationOrTheirDefinition() throws Exception {
        Path processes = Files.createDirectories(XpdlPackageManager.processFolder());
        // The definition is read from the test class path.
        Files.copy(getClass().getResourceAsStream("/processes/leave.xpdl"), processes.resolve("leave.xpdl"));
        // The Polish file holds only the key hr.leave, which is enough to rename the process for
        // the pl locale.
        Files.writeString(processes.resolve("xpdl_pl.properties"), "hr.leave=Wniosek urlopowy\n");
        Formatter formatter = new Formatter();

        // Only a Polish file is written, so for English the expected name is the one in the
        // definition.
        assertThat(formatter.getProcessName("leave", new I18Nxpdl(Locale.ENGLISH))).isEqualTo("Leave request");
        assertThat(formatter.getProcessName("leave", new I18Nxpdl(new Locale("pl")))).isEqualTo("Wniosek urlopowy");
        assertThat(formatter.getActivityName("leave", "approve", new I18Nxpdl(Locale.ENGLISH))).isEqualTo("Approve the leave");
        // An unknown activity or process comes back as the id given.
        assertThat(formatter.getActivityName("leave", "missing", new I18Nxpdl(Locale.ENGLISH))).isEqualTo("missing");
        assertThat(formatter.getProcessName("unknown", new I18Nxpdl(Locale.ENGLISH))).isEqualTo("unknown");
        // A variable name with no translation comes back unchanged.
        assertThat(formatter.translateReplacementVariableName("leave", "days")).isEqualTo("days");
        assertThat(formatter.formatTextValueChange("old;new")).isEqualTo("old > new");
    }

    @Test
    void formatsAChangedPasswordPolicyAndAUserDeactivation() {
        Map<String, String> change = Map.of("profileKey", "clerks", "minPasswordLength", "12;14",
                "requireNumbers", "false;true", "sendUnblockingEmail", "false");
        // MINPASSWORDLENGTH keeps the raw 12;14 pair, while the booleans become Yes and No, with
        // No > Yes for a change.
        Map<String, String> formatted = new PasswordPolicyUpdateFormatter().format(new HashMap<>(change));
        assertThat(formatted).containsEntry("PROFILEKEY", "clerks").containsEntry("MINPASSWORDLENGTH", "12;14")
                .containsEntry("REQUIRENUMBERS", "No > Yes").containsEntry("SENDUNBLOCKINGEMAIL", "No")
                .containsEntry("CHANGEPASSWORDTIME", "");
        // Keys absent from the input are still present, filled with empty text, giving 14 entries
        // here.
        assertThat(formatted).hasSize(14);

        Map<String, String> deactivation = new DeactivateUserFormatter().format(new HashMap<>(Map.of(
                "deactivatedUsername", "jan", "delegationUser", "anna", "isScheduledDeactivation", "true")));
        // The favourite sets user is reported only when it is given.
        assertThat(deactivation).containsEntry("DEACTIVATED_USERNAME", "jan").containsEntry("DELEGATION_USER", "anna")
                .containsEntry("IS_SCHEDULED_DEACTIVATION", "Yes").doesNotContainKey("FAVOURITE_SETS_USER");
    }

    @Test
    void formatsTheProcessFieldsThatChanged() {
        // saved is reported as NEW, deleted as DELETED, and the empty updated list is left out.
        assertThat(new DefaultProcessFieldsFormatter().format(new HashMap<>(Map.of("processDefId", "leave",
                "saved", "days", "updated", "", "deleted", "reason"))))
                .containsExactly(Map.entry("PROCESS_DEF_ID", "leave"), Map.entry("NEW", "days"), Map.entry("DELETED", "reason"));
    }

    @Test
    void formatsSavedViewsAndTheirVariableDistinctions() {
        // searchViewName is shown as VIEW_NAME, and the two flags as Yes or No.
        assertThat(new SaveViewFormatter().format(new HashMap<>(Map.of("viewId", "7", "searchViewName", "Leaves",
                "showFormOnResult", "true", "acceptManyTasks", "false"))))
                .containsEntry("VIEW_ID", "7").containsEntry("VIEW_NAME", "Leaves")
                .containsEntry("VIEW_SHOW_FORM", "Yes").containsEntry("VIEW_ACCEPT_MANY_TASKS", "No");
        // The name change becomes days > leave days, and the unchanged color passes through.
        assertThat(new UpsertVariableDistinguishFormatter().format(new HashMap<>(Map.of("viewId", "7",
                "variableName", "days;leave days", "variableColor", "#000000"))))
                .containsEntry("VARIABLE_DISTINGUISH_NAME", "days > leave days").containsEntry("VARIABLE_DISTINGUISH_COLOR", "#000000");
        // Deleting all distinctions reports only the view.
        assertThat(new DeleteAllVariableDistinguishFormatter().format(new HashMap<>(Map.of("viewId", "7"))))
                .containsExactly(Map.entry("VIEW_ID", "7"));
    }

    @Test
    void formatsTheChangesOfApplicationsAndCredentials() {
        // The OneDrive application's name and directory changes become pairs, and the
        // authentication id is shown under the Microsoft Graph key.
        Map<String, String> oneDrive = new OneDriveApplicationFormatter().format(new HashMap<>(Map.of("id", "docs",
                "name", "Documents;Files", "directoryName", "/Documents;/Docs", "authenticationId", "office")));
        assertThat(oneDrive).containsEntry("APPLICATION_ID", "docs").containsEntry("APPLICATION_NAME", "Documents > Files")
                .containsEntry("ONE_DRIVE_DIRECTORY_NAME", "/Documents > /Docs")
                .containsEntry("MICROSOFT_GRAPH_API_AUTHENTICATION", "office");
        assertThat(new MicrosoftGraphApiAuthenticationFormatter().format(new HashMap<>(Map.of("id", "office", "name", "A;B"))))
                .containsEntry("CONFIGURATION_ID", "office").containsEntry("CONFIGURATION_NAME", "A > B");
        // Unlike the other formatters here, the default flag is not turned into Yes or No, so
        // false;true becomes false > true.
        assertThat(new GoogleApiAuthenticationFormatter().format(new HashMap<>(Map.of("id", "g", "defaultConfiguration", "false;true"))))
                .containsEntry("CONFIGURATION_DEFAULT_CONFIGURATION", "false > true");
    }
}
