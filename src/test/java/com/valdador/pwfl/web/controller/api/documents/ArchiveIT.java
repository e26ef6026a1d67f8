/*
 * Starts one server, writes two one-page PDFs and a text file into its archive folder, and seeds
 * by SQL a device, a directory, two document classes with indexes, files and versions, four
 * documents with index values, a document set over both classes, and the user jan with rights.
 * Every test shares that server, the sessions and the database. OrderAnnotation runs
 * deletesTheDocumentsFound, the only test with @Order, before all the others. The later searches,
 * exports and prints therefore see only documents 1, 2 and 4, and c.txt is already gone.
 */
package com.valdador.pwfl.web.controller.api.documents;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdador.pwfl.webapp.LaunchedServer;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Document classes, document searches in a class and in a document set, and rights on classes, on
 * a started server. Documents and their files are put in by SQL.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArchiveIT {

    /**
     * Searches on class 101, Invoices, and on document set 301, Papers.
     */
    private static final String CLASSES = "/api/documents/classes";
    private static final String SEARCH = "/api/documents/class/search/101/results";
    private static final String LINK_SEARCH = "/api/documents/links/search/301/results";

    private static LaunchedServer server;
    private static LaunchedServer.Browser admin;
    private static LaunchedServer.Browser jan;

    @BeforeAll
    static void start() throws Exception {
        // The server uses the default webapp. data() is the temp directory that the archive files
        // are written under.
        server = LaunchedServer.withSharedDatabase(Files.createTempDirectory("pwfl-archive"));
        // The folder the seeded device path and file paths name, under the server's data
        // directory.
        Path folder = Files.createDirectories(server.data().resolve("data/archive"));
        for (String name : new String[] {"a.pdf", "b.pdf"}) {
            // Each PDF is a new document with one blank page, so a merged print gains one page for
            // each PDF document printed.
            try (PDDocument pdf = new PDDocument()) {
                pdf.addPage(new PDPage());
                pdf.save(folder.resolve(name).toFile());
            }
        }
        // A non-PDF file, document 3, which deletesTheDocumentsFound removes from the disk.
        Files.writeString(folder.resolve("c.txt"), "note");
        // Class 101 has the indexes Number and Amount, and class 102 has Party. Files 2 and 4 both
        // point at b.pdf. Documents 1 to 3 are in 101 and document 4 in 102. The set's Reference
        // index maps onto Number and Party. jan holds read and release rights on 101 and a plain
        // key on 102 and on set 301, and the tests expect that plain key to grant print, unlike
        // 101.
        server.sql("insert into pm_device (id, name, path) values (1, 'disk', 'archive')",
                "insert into pm_directory (id, directoryName, device_id) values (1, 'invoices', 1)",
                "insert into pm_docclass (id, name, description, directory_id, orderId, expirationType, keyLength,"
                        + " indexing, encoding, compressing) values (101, 'Invoices', 'Bought', 1, 1, '', 0, false, false, false),"
                        + " (102, 'Contracts', 'Signed', 1, 2, '', 0, false, false, false)",
                "insert into pm_docclass_index (id, name, type, documentClass_id) values (201, 'Number', 'TEXT', 101),"
                        + " (202, 'Amount', 'NUMBER', 101), (203, 'Party', 'TEXT', 102)",
                "insert into pm_file (id, name, description, path) values (1, 'a.pdf', 'first', 'archive/'),"
                        + " (2, 'b.pdf', 'second', 'archive/'), (3, 'c.txt', 'note', 'archive/'), (4, 'b.pdf', 'deal', 'archive/')",
                "insert into pm_file_version (id, file_id, version, name, path) values (1, 1, 1, 'a.pdf', 'archive/'),"
                        + " (2, 2, 1, 'b.pdf', 'archive/'), (3, 3, 1, 'c.txt', 'archive/'), (4, 4, 1, 'b.pdf', 'archive/')",
                "insert into pm_document (id, documentClass_id, file_id, owner, createDate) values"
                        + " (1, 101, 1, 'admin', timestamp '2026-12-01 10:00:00'), (2, 101, 2, 'jan', timestamp '2026-12-10 10:00:00'),"
                        + " (3, 101, 3, 'admin', timestamp '2026-12-15 10:00:00'), (4, 102, 4, 'admin', timestamp '2026-12-16 10:00:00')",
                "insert into pm_document_index (document_id, index_id, index_value) values (1, 201, 'FV/1'), (1, 202, '120.5'),"
                        + " (2, 201, 'FV/2'), (2, 202, '99'), (3, 201, 'NOTE'), (3, 202, '1000'), (4, 203, 'ACME')",
                "insert into pm_link (id, name) values (301, 'Papers')",
                "insert into pm_link_docclass (Link_id, documentClasses_id) values (301, 101), (301, 102)",
                "insert into pm_link_index (id, name, type, link_id) values (302, 'Reference', 'TEXT', 301)",
                "insert into pm_link_index_docclass_index (LinkIndex_id, classIndexes_id) values (302, 201), (302, 203)",
                "insert into pm_user (id, user_name, password, active, anonymous, onlySsoLogin) values (4001, 'jan', '"
                        + new BCryptPasswordEncoder().encode("User-1") + "', true, false, false)",
                "insert into pm_right (id, right_level, owner_name, owner_group) values"
                        + " (4001, 'system.archive.docclasses.101.read', 'jan', false),"
                        + " (4002, 'system.archive.docclasses.101.release.archive', 'jan', false),"
                        + " (4003, 'system.archive.docclasses.102', 'jan', false), (4004, 'system.archive.links.301', 'jan', false)");
        admin = server.signIn("admin", "Admin-1");
        jan = server.signIn("jan", "User-1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void managesDocumentClasses() throws Exception {
        // %s is the description and %d the directory id, so one template covers the duplicate and
        // missing-directory cases.
        String form = "{\"name\":\"Orders\",\"description\":\"%s\",\"directoryId\":%d,\"maxFileSizeMb\":2,\"keyLength\":0,"
                + "\"expirationType\":\"DAY_COUNT\",\"expiration\":\"30\",\"iconName\":\"box\",\"iconColor\":\"#fff\"}";
        // The reply carries no id, which is why the new class's id is read back from the table.
        assertThat(admin.json("POST", CLASSES, form.formatted("Placed", 1)).body()).isEqualTo("{\"success\":true,\"message\":null}");
        assertThat(admin.json("POST", CLASSES, form.formatted("Again", 1)).body()).contains("There is already a document class Orders.");
        assertThat(admin.json("POST", CLASSES, form.formatted("Nowhere", 9)).body()).contains("There is no directory 9.");
        // jan is refused with 401 before the name is checked.
        assertThat(jan.json("POST", CLASSES, form.formatted("Mine", 1)).statusCode()).isEqualTo(401);
        String id = server.query("select id from pm_docclass where name = 'Orders'").get(0);

        // The update changes the description and switches the expiration type from DAY_COUNT to
        // PERIOD.
        HttpResponse<String> update = admin.json("PATCH", CLASSES + "/" + id,
                form.formatted("Placed and paid", 1).replace("DAY_COUNT", "PERIOD"));
        assertThat(update.statusCode()).isEqualTo(200);
        assertThat(admin.get(CLASSES + "/" + id).body()).contains("\"description\":\"Placed and paid\"", "\"maxFileSizeMb\":2",
                "\"expirationType\":{\"name\":\"PERIOD\"}", "\"directory\":{\"id\":1,\"directoryName\":\"invoices\"}");
        // The update audit keeps the old and new description joined by a semicolon.
        assertThat(server.query("select p.param_value from pm_audit a join pm_audit_param p on p.audit_id = a.id"
                + " where a.type = 'AUDIT_UPDATE_DOCCLASS' and p.name = 'docclassDescr'")).containsExactly("Placed;Placed and paid");

        // a class of a name and a directory alone, changed after its expiration type and key length were cleared
        assertThat(admin.json("POST", CLASSES, "{\"name\":\"Notes\",\"directoryId\":1}").body()).isEqualTo("{\"success\":true,\"message\":null}");
        String notes = server.query("select id from pm_docclass where name = 'Notes'").get(0);
        server.sql("update pm_docclass set expirationType = null, keyLength = null where id = " + notes);
        assertThat(admin.json("PATCH", CLASSES + "/" + notes, "{\"name\":\"Notes\",\"directoryId\":1}").statusCode()).isEqualTo(200);
        // Notes holds no documents, so deleting it succeeds.
        assertThat(admin.json("DELETE", CLASSES + "/" + notes, null).statusCode()).isEqualTo(200);

        // Orders was created after Contracts, and moving it up one place puts it between Invoices
        // and Contracts, as the sorted list shows.
        admin.get(CLASSES + "/" + id + "/moveUp");
        assertThat(admin.get(CLASSES + "/all?sortBy=orderId").body())
                .containsSubsequence("\"name\":\"Invoices\"", "\"name\":\"Orders\"", "\"name\":\"Contracts\"");
        // Sorted by name the three classes are Contracts, Invoices and Orders, so start=1 with
        // limit=1 returns only Invoices while total stays 3.
        assertThat(admin.get(CLASSES + "/all?sortBy=name&start=1&limit=1").body()).startsWith("{\"total\":3,")
                .contains("\"name\":\"Invoices\"").doesNotContain("Orders");
        // An unknown sort field gives 400.
        assertThat(admin.get(CLASSES + "/all?sortBy=size").statusCode()).isEqualTo(400);
        assertThat(admin.get(CLASSES + "/" + id + "/basic").body()).contains("\"translatedName\":\"Orders\"");
        assertThat(admin.get(CLASSES + "/999/basic").body()).contains("There is no document class 999.");

        // Invoices still holds documents, so it cannot be deleted, while Orders can.
        assertThat(admin.json("DELETE", CLASSES + "/101", null).body())
                .contains("The document class Invoices holds documents.");
        assertThat(admin.json("DELETE", CLASSES + "/" + id, null).statusCode()).isEqualTo(200);
        assertThat(server.query("select name from pm_docclass order by id")).containsExactly("Invoices", "Contracts");
    }

    @Test
    void listsAndExportsTheClassesOfTheUser() throws Exception {
        assertThat(jan.get(CLASSES).body()).contains("\"nameTranslated\":\"Invoices\"", "\"nameTranslated\":\"Contracts\"");
        // PROCESS lists only Contracts, where jan holds the plain class key rather than the read
        // and release keys.
        assertThat(jan.get(CLASSES + "?rightType=PROCESS").body()).contains("Contracts").doesNotContain("Invoices");
        assertThat(jan.get(CLASSES + "/all").body()).contains("Invoices", "Contracts");
        // Values are quoted and separated by semicolons, and lines end in CRLF.
        assertThat(jan.get(CLASSES + "/export/csv?sortBy=name").body())
                .isEqualTo("\"Class name\";\"Class description\"\r\n\"Contracts\";\"Signed\"\r\n\"Invoices\";\"Bought\"\r\n");
        // The export reply is a quoted download link. The quotes are stripped before it is
        // fetched.
        String link = jan.json("POST", CLASSES + "/export/xlsx", "[{\"translatedName\":\"Chosen\"}]").body().replace("\"", "");
        // An xlsx file is a zip archive, so it starts with PK. ISO_8859_1 maps each byte to one
        // character.
        assertThat(new String(jan.bytes("GET", link, null, null).body(), 0, 2, StandardCharsets.ISO_8859_1)).isEqualTo("PK");
        assertThat(jan.get(CLASSES + "/export/pdf").statusCode()).isEqualTo(400);
        assertThat(jan.get("/DocClasses.do").body()).contains("<td>Invoices</td>", "<td>Contracts</td>");
    }

    @Test
    void answersTheRightsOnAClass() throws Exception {
        assertThat(jan.get(CLASSES + "/102/rights/print").body()).isEqualTo("true");
        assertThat(jan.get(CLASSES + "/101/rights/delete").body()).isEqualTo("false");
        assertThat(jan.get("/api/rights/documentclass/101/release/archive").body()).isEqualTo("true");
        assertThat(jan.get("/api/rights/documentclass/101/modify").body()).isEqualTo("false");
        // Only the classes and sets that jan holds by a plain key are listed, so Invoices, whose
        // rights carry an action suffix, is absent.
        assertThat(admin.get("/api/rights/partial?resourceName=jan&isGroup=false").body())
                .isEqualTo("[{\"section\":\"docclasses\",\"details\":[\"Contracts\"]},{\"section\":\"links\",\"details\":[\"Papers\"]}]");
        // Even with the plain key, jan gets 401 when reading the class details.
        assertThat(jan.get(CLASSES + "/102").statusCode()).isEqualTo(401);
    }

    @Test
    void searchesTheDocumentsOfAClass() throws Exception {
        // The amount range 50 to 500 and the archive-date bound leave documents 1 (120.5) and 2
        // (99). In descending order, 1 comes before 2.
        String found = jan.json("POST", SEARCH + "?orderBy=2&orderDirection=DESC",
                "{\"indexFilters\":[{\"id\":\"202\",\"value\":{\"from\":\"50\",\"to\":\"500\"}}],"
                        + "\"addToArchiveDate\":{\"id\":\"date\",\"value\":{\"to\":\"2026-12-12\"}}}").body();
        assertThat(found).startsWith("{\"total\":2,").containsSubsequence("\"ldocumentId\":1", "\"ldocumentId\":2");
        // The owner filter A matches both admin and jan. Document 3 was deleted earlier, so total
        // is 2, and start=1 with limit=1 returns the second one, document 2.
        assertThat(jan.json("POST", SEARCH + "?start=1&limit=1", "{\"owner\":{\"id\":\"owner\",\"value\":{\"value\":\"A\"}}}").body())
                .startsWith("{\"total\":2,").contains("\"ldocumentId\":2").doesNotContain("\"ldocumentId\":1");
        // The file description 'second' matches sec, and the result carries that file's version.
        assertThat(jan.json("POST", SEARCH, "{\"additionalFilters\":[{\"id\":\"description\",\"value\":{\"value\":\"sec\"}}]}").body())
                .contains("\"fileVersions\":{\"id\":2,\"version\":1");
        // A non-numeric value on the NUMBER index fails with a message instead of an HTTP error.
        assertThat(jan.json("POST", SEARCH, "{\"indexFilters\":[{\"id\":\"202\",\"value\":{\"value\":\"ten\"}}]}").body())
                .isEqualTo("{\"success\":false,\"message\":\"The value ten is not of the type NUMBER.\"}");
        assertThat(admin.json("POST", "/api/documents/class/search/999/results", "{}").statusCode()).isEqualTo(404);
        // Both searches that filtered on Amount are audited, the valid one as successful and the
        // 'ten' one as failed.
        assertThat(server.query("select a.success from pm_audit a join pm_audit_param p on p.audit_id = a.id"
                + " where a.type = 'AUDIT_SEARCH_DOCCLASS' and p.name = 'Amount'")).containsExactly("TRUE", "FALSE");
    }

    @Test
    void exportsAndPrintsTheDocumentsFound() throws Exception {
        // fv matches FV/1 and FV/2 regardless of case. showColumn adds the Owner column after
        // Number.
        String export = jan.json("POST", SEARCH + "/export/csv", "{\"indexFilters\":[{\"id\":\"201\",\"value\":{\"value\":\"fv\"}}],"
                + "\"owner\":{\"id\":\"owner\",\"value\":{\"extraValueSearchModel\":{\"showColumn\":true}}}}").body();
        assertThat(jan.get(export.replace("\"", "")).body())
                .isEqualTo("\"Number\";\"Owner\"\r\n\"FV/1\";\"admin\"\r\n\"FV/2\";\"jan\"\r\n");
        assertThat(jan.json("POST", SEARCH + "/export/csv", "{\"indexFilters\":[{\"id\":\"201\",\"value\":{\"value\":\"none\"}}]}")
                .body()).contains("There are no documents to export.");

        // admin prints all of class 101: a.pdf and b.pdf give one page each, since c.txt was
        // deleted first.
        String print = admin.json("POST", SEARCH + "/print", "{}").body().replace("\"", "");
        try (PDDocument merged = PDDocument.load(admin.bytes("GET", print, null, null).body())) {
            assertThat(merged.getNumberOfPages()).isEqualTo(2);
        }
        // jan has no print right on class 101, so the request gets 403.
        assertThat(jan.json("POST", SEARCH + "/print", "{}").statusCode()).isEqualTo(403);
    }

    @Test
    void searchesExportsAndPrintsADocumentSet() throws Exception {
        // Over both classes from a date on, with the date column shown. The Reference value c
        // matches ACME of document 4 and neither FV number.
        String criteria = "{\"documentClasses\":[{\"id\":101},{\"id\":102}],\"addToArchiveDate\":{\"id\":\"date\","
                + "\"value\":{\"from\":\"2026-12-05\",\"extraValueSearchModel\":{\"showColumn\":true}}},"
                + "\"linkFilters\":[{\"id\":\"302\",\"value\":{\"value\":\"c\"}}]}";
        assertThat(jan.json("POST", LINK_SEARCH + "?orderBy=1", criteria).body()).startsWith("{\"total\":1,")
                .contains("\"docClassViewName\":\"Contracts\"", "{\"id\":302,\"value\":\"ACME\"}");
        assertThat(jan.get(jan.json("POST", LINK_SEARCH + "/export/csv", criteria).body().replace("\"", "")).body())
                .isEqualTo("\"Document class\";\"Reference\";\"Document date\"\r\n\"Contracts\";\"ACME\";\"2026-12-16 10:00:00\"\r\n");
        // The reply names Invoices, the class among those sent where jan may not print.
        assertThat(jan.json("POST", LINK_SEARCH + "/rights/print", "[101,102]").body())
                .isEqualTo("{\"success\":true,\"message\":\"Invoices\"}");
        assertThat(jan.json("POST", LINK_SEARCH + "/rights/print", "[101]").body())
                .isEqualTo("{\"success\":true,\"message\":\"Invoices\"}");

        // With no filters, the merged print has one page, which leaves room for only one
        // single-page document, the Contracts one, from the classes where jan may print.
        String print = jan.json("POST", LINK_SEARCH + "/print", "{\"documentClasses\":[{\"id\":101},{\"id\":102}],"
                + "\"addToArchiveDate\":{\"id\":\"date\",\"value\":{}}}").body().replace("\"", "");
        try (PDDocument merged = PDDocument.load(jan.bytes("GET", print, null, null).body())) {
            assertThat(merged.getNumberOfPages()).isEqualTo(1);
        }
        // An unknown set gives a message in the body rather than a status code.
        assertThat(admin.json("POST", "/api/documents/links/search/999/results", criteria).body())
                .contains("There is no document set 999.");
    }

    @Test
    @Order(1)
    void deletesTheDocumentsFound() throws Exception {
        // Without the delete right, jan gets 403.
        assertThat(jan.json("POST", SEARCH + "/delete", "{}").statusCode()).isEqualTo(403);
        // note matches only NOTE, document 3, so exactly one document is deleted.
        assertThat(admin.json("POST", SEARCH + "/delete", "{\"indexFilters\":[{\"id\":\"201\",\"value\":{\"value\":\"note\"}}]}").body())
                .isEqualTo("{\"success\":true,\"message\":\"The documents found were deleted. Documents deleted: 1\"}");
        // Deleting the document also deletes its file from the disk.
        assertThat(server.data().resolve("data/archive/c.txt")).doesNotExist();
        assertThat(server.query("select id from pm_document order by id")).containsExactly("1", "2", "4");
    }
}
