/*
 * One test starts its own server in a try-with-resources block, seeds a user, four run rows (three
 * for task 7) and two result files attached to run 3, then reads a page of task 7's history as
 * admin and checks that jan is refused.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The history of a scheduled task's runs with their result files, on a started server; the runs
 * are put in by SQL.
 */
class ScheduledTaskHistoryIT {

    @Test
    void pagesTheRunsOfATaskNewestFirstWithTheirResultFiles() throws Exception {
        try (LaunchedServer server = LaunchedServer.withSharedDatabase(Files.createTempDirectory("pwfl-scheduled-tasks"))) {
            // late.csv has the lower link id but the later creation time than early.csv, so the
            // expected order shows the files sorted by creation time.
            server.sql("insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values (5001, 'jan', '"
                            + new BCryptPasswordEncoder().encode("User-1") + "', true, false, false)",
                    "insert into pm_scheduled_task_history (id, taskId, startDate, finishDate, success, result) values"
                            + " (1, 7, timestamp '2026-12-15 10:00:00', timestamp '2026-12-15 10:01:00', true, 'Copied 2'),"
                            + " (2, 7, timestamp '2026-12-16 10:00:00', null, false, 'Failed'),"
                            + " (3, 7, timestamp '2026-12-17 10:00:00', timestamp '2026-12-17 10:02:00', true, 'Copied 1'),"
                            + " (4, 8, timestamp '2026-12-17 11:00:00', null, true, 'Other task')",
                    "insert into pm_custom_file (id, fileName, creationDate) values (1, 'late.csv', timestamp '2026-12-17 10:02:00'),"
                            + " (2, 'early.csv', timestamp '2026-12-17 10:01:00')",
                    "insert into pm_scheduled_task_result_file (id, historyId, file_id) values (1, 3, 1), (2, 3, 2)");

            // limit=2 returns task 7's two newest runs, 3 and 2. total still counts all three, so
            // the oldest run falls on a later page, and task 8's run is never included.
            String history = server.signIn("admin", "Admin-1").get("/api/scheduledtasks/history/by/task?taskId=7&limit=2").body();
            assertThat(history).startsWith("{\"total\":3,").contains("\"finishDate\":null", "\"result\":\"Failed\"")
                    .containsSubsequence("\"id\":3", "\"fileName\":\"early.csv\"", "\"fileName\":\"late.csv\"", "\"id\":2")
                    .doesNotContain("Copied 2", "Other task");
            // A user without admin rights gets 403.
            assertThat(server.signIn("jan", "User-1").get("/api/scheduledtasks/history/by/task?taskId=7").statusCode()).isEqualTo(403);
        }
    }
}
