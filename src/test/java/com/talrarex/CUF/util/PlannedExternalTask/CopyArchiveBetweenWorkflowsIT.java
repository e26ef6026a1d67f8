/*
 * Integration test that starts a server, writes two document classes, three documents, a
 * web-service user and a scheduled copy task straight into its database, then waits for the
 * scheduler to run the task. It checks that the run succeeded and that only the documents inside
 * the task's time window reached the target class, owned by the copying user. It also checks that
 * the window start moved, that the task was rescheduled, and how the archive web services answer
 * bad requests.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * The copy task run by the scheduler of a started server, copying into another class of the same
 * server (named in another case) through its archive web services.
 */
class CopyArchiveBetweenWorkflowsIT {

    @Test
    void copiesTheDocumentsAddedSinceTheLastRunAndMovesTheStartOfTheWindow() throws Exception {
        try (LaunchedServer server = LaunchedServer.withSharedDatabase(Files.createTempDirectory("pwfl-copy-archive"))) {
            // Real files for the pm_file rows, so that the copy has content to read.
            Path folder = Files.createDirectories(server.data().resolve("data/archive/src"));
            Files.writeString(folder.resolve("a.txt"), "Invoice one");
            Files.writeString(folder.resolve("b.txt"), "Invoice two");
            // Class 1101 is the source and 1102 the target, each with a Number and an Amount
            // index. Document 1003 was created before the window start in parameter 1005, so it
            // must not be copied. The task parameters are read by position: source class name,
            // target class name in another case, the server's own base address, the index name,
            // the window start, then further settings and the web-service credentials.
            server.sql("insert into pm_docclass (id, name, orderId, expirationType, keyLength, indexing, encoding, compressing) values"
                            + " (1101, 'Invoices', 1, '', 0, false, false, false), (1102, 'Copies', 2, '', 0, false, false, false)",
                    "insert into pm_docclass_index (id, name, type, documentClass_id) values (1201, 'Number', 'TEXT', 1101),"
                            + " (1202, 'Amount', 'NUMBER', 1101), (1203, 'Number', 'TEXT', 1102), (1204, 'Amount', 'NUMBER', 1102)",
                    "insert into pm_file (id, name, description, path) values (1001, 'a.txt', 'first', 'archive/src/'),"
                            + " (1002, 'b.txt', 'second', 'archive/src/'), (1003, 'a.txt', 'early', 'archive/src/')",
                    "insert into pm_file_version (id, file_id, version, name, path) values (1001, 1001, 1, 'a.txt', 'archive/src/'),"
                            + " (1002, 1002, 1, 'b.txt', 'archive/src/'), (1003, 1003, 1, 'a.txt', 'archive/src/')",
                    "insert into pm_document (id, documentClass_id, file_id, owner, createDate) values"
                            + " (1001, 1101, 1001, 'admin', timestamp '2026-12-10 10:00:00'), (1002, 1101, 1002, 'admin', timestamp '2026-12-12 10:00:00'),"
                            + " (1003, 1101, 1003, 'admin', timestamp '2026-12-01 08:00:00')",
                    "insert into pm_document_index (document_id, index_id, index_value) values (1001, 1201, 'FV/1'), (1001, 1202, '120.5'),"
                            + " (1002, 1201, 'FV/2'), (1002, 1202, '99'), (1003, 1201, 'FV/0'), (1003, 1202, '1')",
                    "insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values (5001, 'copier', '"
                            + new BCryptPasswordEncoder().encode("Copier-1") + "', true, false, false)",
                    "insert into pm_scheduled_task (id, name, class_name, method_name, run_once, periodValue, periodUnit, is_active,"
                            + " is_processing, saveHistory, next_run) values (1001, 'Copy invoices', '" + CopyArchiveBetweenWorkflows.class.getName()
                            + "', 'CopyArchive', false, 1, 'DAYS', true, false, true, timestamp '2026-12-01 08:00:00')",
                    "insert into pm_scheduled_task_parameter (id, scheduled_task_id, parameter_type, parameter_value, parameter_position) values"
                            + " (1001, 1001, 'java.lang.String', 'Invoices', 0), (1002, 1001, 'java.lang.String', 'copies', 1),"
                            + " (1003, 1001, 'java.lang.String', 'http://localhost:" + server.port() + "', 2),"
                            + " (1004, 1001, 'java.lang.String', 'Number', 3), (1005, 1001, 'java.lang.String', '2026-12-01 09:00:00', 4),"
                            + " (1006, 1001, 'java.lang.String', 'NOW', 5), (1007, 1001, 'java.lang.String', 'NEWVERSION', 6),"
                            + " (1008, 1001, 'java.lang.String', 'copier', 7), (1009, 1001, 'java.lang.String', 'Copier-1', 8)");
            LaunchedServer.Browser admin = server.signIn("admin", "Admin-1");

            String history = "";
            // Polls the task history once a second for at most 60 seconds, stopping once a run has
            // a finishDate; if the scheduler never finishes, the assertions below fail instead of
            // the test hanging.
            for (int wait = 0; wait < 60 && !history.contains("\"finishDate\":\""); wait++) {
                Thread.sleep(1000);
                history = admin.get("/api/scheduledtasks/history/by/task?taskId=1001").body();
            }
            assertThat(history).startsWith("{\"total\":1,").contains("\"success\":true");
            // Reads the target class's documents through its Number index, ordered by value:
            // exactly the two in-window documents, with their Number values carried over and owned
            // by the copying user.
            assertThat(server.query("select f.name, i.index_value, d.owner from pm_document d join pm_file f on f.id = d.file_id"
                    + " join pm_document_index i on i.document_id = d.id and i.index_id = 1203 where d.documentClass_id = 1102 order by i.index_value"))
                    .containsExactly("a.txt FV/1 copier", "b.txt FV/2 copier");
            // The window start must have been replaced by another timestamp after the run.
            assertThat(server.query("select parameter_value from pm_scheduled_task_parameter where id = 1005").get(0))
                    .startsWith("20").isNotEqualTo("2026-12-01 09:00:00");
            // The run must have released the task and moved next_run into the future.
            assertThat(server.query("select is_processing, next_run > current_timestamp from pm_scheduled_task")).containsExactly("FALSE TRUE");
            // Without signing in, the archive web services answer 401.
            assertThat(server.new Browser().get("/api/ws/archive/docclasses").statusCode()).isEqualTo(401);
            // An unknown class id gives 404.
            assertThat(admin.get("/api/ws/archive/docclasses/9999/indexes").statusCode()).isEqualTo(404);
            // A find in a class name that does not exist returns -1.
            assertThat(admin.json("POST", "/api/ws/archive/documents/find?docClassName=Nothing", "[]").body()).isEqualTo("-1");
        }
    }
}
