package com.valdador.pwfl.web.controller.api.workflow;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The workflow on a started server with the process definitions of leave.xpdl.
 */
class WorkflowIT {

    private static final String JSON = "application/json";

    private static LaunchedServer server;
    private static LaunchedServer.Browser admin;
    private static String csrf;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createTempDirectory("pwfl-workflow");
        Files.createDirectories(data.resolve("data/processes"));
        Files.copy(WorkflowIT.class.getResourceAsStream("/processes/leave.xpdl"), data.resolve("data/processes/leave.xpdl"));
        server = LaunchedServer.withSharedDatabase(data);
        server.sql("insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values (4001, 'jan', '"
                + new BCryptPasswordEncoder().encode("User-1") + "', true, false, false)");
        admin = server.signIn("admin", "Admin-1");
        csrf = admin.csrfToken();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void keepsTheProcessAndActivityFieldsOfADefinition() throws Exception {
        admin.post("/api/processField?processDefId=leave", JSON, "[{\"variableId\":\"days\"},{\"variableId\":\"reason\"}]",
                "X-CSRF-TOKEN", csrf);
        String changed = admin.post("/api/processField?processDefId=leave", JSON,
                "[{\"variableId\":\"reason\"},{\"variableId\":\"approver\"}]", "X-CSRF-TOKEN", csrf).body();
        assertThat(changed).contains("\"savedFields\":[{\"id\"", "\"variableId\":\"approver\",\"position\":1}]",
                "\"deletedFields\":[{\"id\"", "\"variableId\":\"days\",\"position\":0}]");
        admin.post("/api/processField?processDefId=leave&activityDefId=approve", JSON, "[{\"variableId\":\"days\"}]",
                "X-CSRF-TOKEN", csrf);

        assertThat(admin.get("/api/processField?processDefId=leave").body()).matches(
                "\\[\\{\"id\":\\d+,\"variableId\":\"reason\",\"position\":0,\"variableName\":\"Reason\",\"translatedVariableName\":\"Reason\"},"
                        + "\\{\"id\":\\d+,\"variableId\":\"approver\",\"position\":1,.*}]");
        assertThat(admin.get("/api/processField?processDefId=leave&activityDefId=approve").body()).contains("\"variableId\":\"days\"")
                .doesNotContain("reason");
        assertThat(server.query("select p.name, p.param_value from pm_audit_param p join pm_audit a on a.id = p.audit_id"
                + " where a.type = 'AUDIT_CHANGE_SELECTED_TASK_FIELDS' order by p.name"))
                .containsExactly("activityDefId approve", "deleted ", "processDefId leave", "saved days", "updated ");
        assertThat(server.signIn("jan", "User-1").get("/api/processField?processDefId=leave").statusCode()).isEqualTo(403);
    }

    @Test
    void keepsTheProcessHeaderFieldsOfADefinition() throws Exception {
        assertThat(admin.get("/api/processHeaderFields/types").body()).startsWith("[\"PROCESS_NAME\",");
        admin.post("/api/processHeaderFields?processDefId=leave", JSON,
                "[{\"type\":\"PROCESS_NAME\",\"position\":1},{\"type\":\"PROCESS_STATE\",\"position\":0}]", "X-CSRF-TOKEN", csrf);
        admin.post("/api/processHeaderFields?processDefId=leave", JSON,
                "[{\"type\":\"PROCESS_NAME\",\"position\":0},{\"type\":\"ACTIVITY_NAME\",\"position\":1}]", "X-CSRF-TOKEN", csrf);
        assertThat(admin.get("/api/processHeaderFields?processDefId=leave").body().replaceAll("\"id\":\\d+,", ""))
                .isEqualTo("[{\"type\":\"PROCESS_NAME\",\"position\":0},{\"type\":\"ACTIVITY_NAME\",\"position\":1}]");
        assertThat(server.query("select p.param_value from pm_audit_param p join pm_audit a on a.id = p.audit_id"
                + " where a.type = 'AUDIT_CHANGE_SELECTED_PROCESS_HEADER_FIELDS' and p.name = 'deleted'"))
                .containsExactly("", "State");
    }
}
