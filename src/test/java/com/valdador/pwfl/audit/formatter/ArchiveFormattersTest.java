/*
 * Checks the archive audit formatters, which turn the raw parameters of an archive action into
 * named entries, looking ids up in rows inserted here. containsExactly also fixes the order of the
 * returned entries. The search formatters run twice, the second time with the
 * NEW_DOCUMENT_SEARCH_RESULTS experimental feature switched on.
 */
package com.valdador.pwfl.audit.formatter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.config.properties.PropertiesStore;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class ArchiveFormattersTest extends ApplicationTest {

    @Autowired
    private DataSource dataSource;
    @Autowired
    private PropertiesStore settings;

    @Test
    void namesTheClassSetProcessAndActivityOfArchiveEntries() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Only the Invoices class, the Papers link and one process with one activity exist, so
        // class id 9 matches no row.
        jdbc.execute("insert into pm_docclass (id, name, expirationType, keyLength, indexing, encoding, compressing)"
                + " values (7, 'Invoices', '', 0, false, false, false)");
        jdbc.execute("insert into pm_link (id, name) values (8, 'Papers')");
        jdbc.execute("insert into pm_process_definition (id, processDefinitionId) values (1, 'leave')");
        jdbc.execute("insert into pm_process (id, processDefinition_id, name) values ('p1', 1, 'Leave of jan')");
        jdbc.execute("insert into pm_activity (id, process_id, name) values ('a1', 'p1', 'Approve')");

        // Map.of gives an immutable map, so each input is copied into a HashMap. With a process
        // and activity given, their names are shown and the class is not, and the absent comment
        // is kept with a null value.
        assertThat(new CheckInDocumentFormatter().format(new HashMap<>(Map.of("processId", "p1", "activityId", "a1",
                "docclassId", "7", "fileId", "3", "description", "scan"))))
                .containsExactly(entry("PROCESS_NAME", "Leave of jan"), entry("ACTIVITY_NAME", "Approve"),
                        entry("FILE_ID", "3"), entry("UPLOADED_FILE_DESCR", "scan"), entry("COMMENT", null));
        // A class id with no row is passed on as it stands.
        assertThat(new CheckInDocumentFormatter().format(new HashMap<>(Map.of("docclassId", "9"))))
                .containsEntry("DOC_CLASS_ID", "9");
        assertThat(new EditDocumentIndexesFormatter().format(new HashMap<>(Map.of("docclassId", "7", "fileId", "3"))))
                .containsExactly(entry("DOC_CLASS_NAME", "Invoices"), entry("FILE_ID", "3"));
        // A class id that is not a number yields no entries at all, not even the file id.
        assertThat(new EditDocumentIndexesFormatter().format(new HashMap<>(Map.of("docclassId", "x", "fileId", "3")))).isEmpty();
        assertThat(new FileActionsFormatter().format(new HashMap<>(Map.of("fileId", "3")))).containsExactly(entry("FILE_ID", "3"));

        // lines[0].varValue carries the class or link id; the other keys are search criteria.
        Map<String, String> classSearch = Map.of("lines[0].varValue", "7", "Amount", "1 - 9", "author", "null");
        Map<String, String> setSearch = Map.of("lines[0].varValue", "8", "searchedDocumentClasses", "7",
                "dateStart", "2026-12-01", "Reference", "FV");
        // Without the feature, only the class or link name is reported.
        assertThat(new SearchDocClassFormatter().format(new HashMap<>(classSearch))).containsExactly(entry("DOC_CLASS_NAME", "Invoices"));
        assertThat(new SearchLinkFormatter().format(new HashMap<>(setSearch))).containsExactly(entry("LINK_NAME", "Papers"));
        settings.set("experimental.features", "NEW_DOCUMENT_SEARCH_RESULTS");
        // With the feature, the criteria are added, except author, whose value is the text null.
        assertThat(new SearchDocClassFormatter().format(new HashMap<>(classSearch)))
                .containsExactly(entry("DOC_CLASS_NAME", "Invoices"), entry("Amount", "1 - 9"));
        // For a set search, the searched class, the start date and the criteria follow the link
        // name.
        assertThat(new SearchLinkFormatter().format(new HashMap<>(setSearch))).containsExactly(entry("LINK_NAME", "Papers"),
                entry("DOC_CLASS_ID", "7"), entry("DATE_START", "2026-12-01"), entry("Reference", "FV"));
        // The settings store belongs to the cached root context that other test classes reuse, so
        // the feature is switched off again.
        settings.set("experimental.features", "");
    }
}
