package com.talrarex.CUF.util.extension;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.client.support.BasicAuthenticationInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The archive of this system, and the archive web services of another system at a URL
 * (/api/ws/archive there), called with Basic authentication. Index values travel as
 * "name;value", index and class ids as "id;name", values for an index id as "id;value".
 */
public final class ArchiveServices {

    private static final Logger log = Logger.getLogger(ArchiveServices.class);

    private ArchiveServices() {
    }

    /**
     * The document classes there as "id;name"; null when they cannot be read.
     */
    public static String[] GetDocClassesIDsWithNamesWS(String url, String login, String password) {
        return call(url, login, password, (client, base) -> client.getForObject(base + "/docclasses", String[].class));
    }

    /**
     * The indexes of the document class there as "id;name"; null when they cannot be read.
     */
    public static String[] GetIndeciesIDsWithNamesWS(String url, String docClassId, String login, String password) {
        return call(url, login, password, (client, base) -> client.getForObject(base + "/docclasses/{id}/indexes", String[].class, docClassId));
    }

    /**
     * The file id of the first document there, in the class of that name, that holds the index
     * values ("name;value"); "-1" when there is none.
     *
     * @throws RestClientException when the system there cannot answer
     */
    public static String CheckIfDocumentExistsWS(String url, String docClassName, String[] indexValues, String login, String password) {
        return client(login, password).postForObject(base(url) + "/documents/find?docClassName={name}", indexValues, String.class, docClassName);
    }

    /**
     * The current version of the file there; null when it cannot be read.
     */
    public static String CheckVersionWS(String url, String fileId, String login, String password) {
        return call(url, login, password, (client, base) -> client.getForObject(base + "/files/{id}/version", String.class, fileId));
    }

    /**
     * Adds the file to the document class there with the index values ("id;value"). The action
     * NEWFILE makes a new document; NEWVERSION and ALLVERSIONS add a version to the document with
     * these values, or make one when there is none.
     *
     * @return the id of the file there; 0 when it could not be added
     */
    public static int AddFileToArchiveWS(String url, String docClassId, Object[] indexValues, File file, String description, String action,
                                         String login, String password) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource(file));
        form.add("description", description == null ? "" : description);
        form.add("action", action.toUpperCase());
        Arrays.stream(indexValues).forEach(value -> form.add("indexes", value));
        Long fileId = call(url, login, password, (client, base) -> client.postForObject(base + "/docclasses/{id}/documents", form, Long.class, docClassId));
        return fileId == null ? 0 : fileId.intValue();
    }

    /**
     * The values of the indexes named in keys (separated by commas), as "name;value", of the
     * document of the class that holds the file.
     */
    public static String[] PrepareIndeciesValuesForKeys(String docClassId, String fileId, String keys) {
        return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<String[]>) session -> {
            WfDocument document = session.createQuery("from WfDocument where documentClass.id = :docClassId and file.id = :fileId", WfDocument.class)
                    .setParameter("docClassId", Long.valueOf(docClassId)).setParameter("fileId", Long.valueOf(fileId)).uniqueResult();
            return Arrays.stream(keys.split(",")).map(String::trim).map(key -> key + ";" + document.getDocumentClass().getIndexes().stream()
                            .filter(index -> index.getName().equalsIgnoreCase(key)).map(DocumentClassIndex::getId)
                            .map(document.getIndexValues()::get).filter(value -> value != null).findFirst().orElse(""))
                    .toArray(String[]::new);
        });
    }

    /**
     * The values ("name;value") for the ids of the indexes of the same names ("id;name"), as
     * "id;value"; null when a value's index has no id.
     */
    public static Object[] ConnectIndexesWithIDs(String[] indexIds, String[] indexValues) {
        List<String> connected = new ArrayList<>();
        for (String indexValue : indexValues) {
            String[] nameAndValue = indexValue.split(";", 2);
            String id = Arrays.stream(indexIds).map(idAndName -> idAndName.split(";", 2))
                    .filter(idAndName -> idAndName[1].equalsIgnoreCase(nameAndValue[0])).map(idAndName -> idAndName[0])
                    .findFirst().orElse(null);
            if (id == null) {
                log.info("No index " + nameAndValue[0] + " among " + Arrays.toString(indexIds));
                return null;
            }
            connected.add(id + ";" + nameAndValue[1]);
        }
        return connected.toArray();
    }

    /**
     * The versions of the file of this system, the newest first.
     */
    public static List<WfFileVersion> GetAllVersionsOfFile(Long fileId) {
        return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<WfFileVersion>>) session ->
                session.createQuery("from WfFileVersion where file.id = :fileId order by version desc", WfFileVersion.class)
                        .setParameter("fileId", fileId).list());
    }

    private static <T> T call(String url, String login, String password, RestCall<T> call) {
        try {
            return call.on(client(login, password), base(url));
        } catch (RestClientException e) {
            log.error("The archive web services at " + url + " failed: " + StringUtils.abbreviate(e.getMessage(), 200));
            return null;
        }
    }

    private static RestTemplate client(String login, String password) {
        RestTemplate client = new RestTemplate();
        client.getInterceptors().add(new BasicAuthenticationInterceptor(login, password));
        return client;
    }

    private static String base(String url) {
        return url.replaceAll("/+$", "") + "/api/ws/archive";
    }

    @FunctionalInterface
    private interface RestCall<T> {
        T on(RestTemplate client, String url);
    }
}
