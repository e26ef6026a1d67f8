/*
 * Stand-in for the archive web services of another system, which CopyArchiveBetweenWorkflows calls
 * through ArchiveServices; that system is not part of this application. It serves them over this
 * application's own archive, so documents can be copied between classes of one running system or
 * to another one started beside it.
 */
package com.valdador.pwfl.web.controller.api.ws;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Classes and their indexes as "id;name", documents found by "name;value" and added with
 * "id;value".
 */
@RestController
@RequestMapping("ws/archive")
public class ArchiveWebServicesStandIn {

    /**
     * Every call needs a signed-in user.
     */
    @ModelAttribute
    void signedIn() {
        if (!UserContext.isActive()) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
    }

    @GetMapping("docclasses")
    public List<String> getDocClasses() {
        return inTransaction(session -> session.createQuery("from DocumentClass order by orderId, id", DocumentClass.class).list()
                .stream().map(documentClass -> documentClass.getId() + ";" + documentClass.getName()).toList());
    }

    @GetMapping("docclasses/{docClassId}/indexes")
    public List<String> getIndexes(@PathVariable Long docClassId) {
        return inTransaction(session -> Optional.ofNullable(session.get(DocumentClass.class, docClassId))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND)).getIndexes().stream()
                .map(index -> index.getId() + ";" + index.getName()).toList());
    }

    /**
     * The file id of the first document of the class (the first of that name in any case) that holds
     * the values; "-1" when none does or there is no such class.
     */
    @PostMapping("documents/find")
    public String findDocument(@RequestParam String docClassName, @RequestBody List<String> indexValues) {
        return inTransaction(session -> {
            DocumentClass documentClass = session.createQuery("from DocumentClass where lower(name) = lower(:name) order by orderId, id",
                    DocumentClass.class).setParameter("name", docClassName).setMaxResults(1).uniqueResult();
            if (documentClass == null) {
                return "-1";
            }
            Map<Long, String> values = new HashMap<>();
            for (String nameAndValue : indexValues) {
                String[] parts = nameAndValue.split(";", 2);
                Optional<DocumentClassIndex> index = documentClass.getIndexes().stream()
                        .filter(candidate -> candidate.getName().equalsIgnoreCase(parts[0])).findFirst();
                if (index.isEmpty()) {
                    return "-1";
                }
                values.put(index.get().getId(), parts[1]);
            }
            return documentWith(session, documentClass, values).map(document -> document.getFile().getId().toString()).orElse("-1");
        });
    }

    @GetMapping("files/{fileId}/version")
    public String getVersion(@PathVariable Long fileId) {
        return inTransaction(session -> String.valueOf(currentVersion(session, fileId)));
    }

    /**
     * A new document of the signed-in user (action NEWFILE), or a new version of the document
     * that holds the values (otherwise; a new document when none does).
     *
     * @return the id of the document's file
     */
    @PostMapping("docclasses/{docClassId}/documents")
    public Long addDocument(@PathVariable Long docClassId, @RequestParam MultipartFile file, @RequestParam(defaultValue = "") String description,
                            @RequestParam String action, @RequestParam List<String> indexes) throws IOException {
        String folder = "archive/" + docClassId + "/" + UUID.randomUUID() + "/";
        Path content = Config.dataFolder().resolve(folder + file.getOriginalFilename());
        Files.createDirectories(content.getParent());
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, content);
        }
        Map<Long, String> values = new HashMap<>();
        indexes.forEach(idAndValue -> values.put(Long.valueOf(StringUtils.substringBefore(idAndValue, ";")), StringUtils.substringAfter(idAndValue, ";")));
        String owner = UserContext.current().getUser().getUserName();
        return inTransaction(session -> {
            DocumentClass documentClass = session.get(DocumentClass.class, docClassId);
            WfDocument document = "NEWFILE".equals(action) ? null : documentWith(session, documentClass, values).orElse(null);
            WfFile wfFile = document == null ? new WfFile() : document.getFile();
            wfFile.setFileName(file.getOriginalFilename());
            wfFile.setPath(folder);
            wfFile.setDescription(description);
            WfFileVersion version = new WfFileVersion();
            version.setVersion(1);
            if (document == null) {
                session.persist(wfFile);
                document = new WfDocument();
                document.setDocumentClass(documentClass);
                document.setFile(wfFile);
                document.setOwner(owner);
                document.setCreateDate(new Date());
                document.setIndexValues(values);
                session.persist(document);
            } else {
                version.setVersion(1 + currentVersion(session, wfFile.getId()));
            }
            version.setFile(wfFile);
            version.setName(wfFile.getFileName());
            version.setPath(folder);
            session.persist(version);
            return wfFile.getId();
        });
    }

    private static Optional<WfDocument> documentWith(Session session, DocumentClass documentClass, Map<Long, String> values) {
        return session.createQuery("from WfDocument where documentClass = :documentClass order by id", WfDocument.class)
                .setParameter("documentClass", documentClass).list().stream()
                .filter(document -> values.entrySet().stream()
                        .allMatch(value -> value.getValue().equals(StringUtils.defaultString(document.getIndexValues().get(value.getKey())))))
                .findFirst();
    }

    private static Integer currentVersion(Session session, Long fileId) {
        return session.createQuery("select max(version) from WfFileVersion where file.id = :fileId", Integer.class)
                .setParameter("fileId", fileId).uniqueResult();
    }

    private static <T> T inTransaction(TransactionWrapper.HibernateCallable<T> work) {
        return TransactionWrapper.get().doInHibernateTransaction(work);
    }
}
