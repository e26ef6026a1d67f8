/*
 * Serves search over the documents of one document class: a paged search, bulk deletion of the
 * matches, a merged PDF of the matches, and a tabular export. Each endpoint first checks a right
 * path built from rightLevelPattern with the class id and a right sub-path. Print and export work
 * in two steps. The POST runs the search, stores file ids or prepared columns in a one-hour cache
 * under a fresh UUID, and returns its own URI with that id appended. A GET to the same path then
 * takes the entry out and streams the file, so each link can be downloaded once, within the hour.
 */
package com.valdador.pwfl.web.controller.api.documents.docclass;

import com.google.common.cache.CacheBuilder;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocsMerger.DocsMerger;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.administration.archive.DocumentClassRightType;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.documentclass.mapper.DocumentClassSearchModelMapper;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.documentclass.service.DocumentClassSearchService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import io.swagger.annotations.Api;

import java.io.IOException;
import java.net.URI;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "documents/class/search")
@Api(hidden = true)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentClassSearchController {
    private static final Logger log = LoggerFactory.getLogger(DocumentClassSearchController.class);
    private final AuthorizationHelper authorizationHelper;
    private final DocumentClassSearchService documentClassSearchService;
    private final DocumentClassSearchModelMapper documentClassSearchModelMapper;
    private final FileService fileService;
    private final MessageHelperBean messageHelper;
    /**
     * These caches hand data from a POST to the GET that follows it. Each entry is removed on its
     * first read, so a returned link works only once, or an hour after it was put when never read.
     */
    private final Map<UUID, List<Long>> exportCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS).<UUID, List<Long>>build().asMap();
    private final Map<UUID, List<ExportColumn>> exportColumnsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS).<UUID, List<ExportColumn>>build().asMap();
    /**
     * A format template with %d for the document class id and %s for a right sub-path. Every
     * endpoint fills it with String.format before checking rights, for example (42, READ's
     * sub-path).
     */
    private final String rightLevelPattern =
            RightTreeBuilder.builder()
                    .system()
                    .archive()
                    .docClasses()
                    .custom("%d")
                    .custom("%s")
                    .build();

    private final ExportService exportService;
    private final DocumentClassService documentClassService;

    @PostMapping("{docClassId}/results")
    public CountedResult<ExtendedDocumentData> searchDocumentsFromClass(HttpServletRequest request,
                                                                        @PathVariable Long docClassId,
                                                                        @RequestBody DocumentClassSearchModel documentClassSearchModel,
                                                                        @RequestParam(name = "start", required = false) Long start,
                                                                        @RequestParam(name = "limit", required = false) Long limit,
                                                                        @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                                                        @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        // The callback passed here is empty. The check runs before any audit parameters are
        // gathered, so the search and its audit entry come only after this call returns.
        authorizationHelper.assertFullRights(
                String.format(rightLevelPattern, docClassId, DocumentClassRightType.READ.getSubPath()),
                () -> {
                });
        // Insertion order is kept: the class id goes first under the key "lines[0].varValue", then
        // index, author, date and additional filters. A later putAll overwrites an earlier entry
        // that has the same key.
        Map<String, Object> auditParams = new LinkedHashMap<>();
        auditParams.put("lines[0].varValue", docClassId);
        auditParams.putAll(documentClassSearchModelMapper.getIndexFiltersAsMap(docClassId,
                documentClassSearchModel.indexFilters()));
        auditParams.putAll(documentClassSearchModelMapper.getAuthorFilters(documentClassSearchModel.owner()));
        auditParams.putAll(documentClassSearchModelMapper.getDateFilters(documentClassSearchModel.addToArchiveDate()));
        auditParams.putAll(
                documentClassSearchModelMapper.getAdditionalFilters(documentClassSearchModel.additionalFilters()));
        // Drops null values and empty strings so the audit records only filters that were actually
        // set. Values of other types are kept even when empty, for example an empty collection.
        auditParams.entrySet()
                .removeIf(entry -> (entry.getValue() == null ||
                        (entry.getValue() instanceof String &&
                                ((String) entry.getValue()).isEmpty())));
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_SEARCH_DOCCLASS)
                .params(auditParams);
        try {
            // sort direction code: 1 for descending, 2 for ascending
            CountedResult<ExtendedDocumentData> result = documentClassSearchService.search(
                    docClassId, documentClassSearchModel, start, limit, orderBy,
                    "DESC".equals(orderDirection.name()) ? 1L : 2L);
            // Success is audited only after the search returns. Any exception is audited as a
            // failure and rethrown unchanged, so the advice still picks the HTTP status.
            auditBuilder.buildSuccess(request);
            return result;
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
    }

    @PostMapping("{docClassId}/results/delete")
    public RestResult deleteSearchedDocumentsFromClass(@PathVariable Long docClassId,
                                                       @RequestBody DocumentClassSearchModel documentClassSearchModel) {
        authorizationHelper.assertFullRights(
                String.format(rightLevelPattern, docClassId, DocumentClassRightType.DELETE.getSubPath()),
                () -> {
                });
        // Passes 0 for start, limit, orderBy and the direction code, unlike the 1 or 2 codes used
        // by the other endpoints. Every document in the returned list is then deleted.
        List<ExtendedDocumentData> documentData = documentClassSearchService.search(docClassId,
                        documentClassSearchModel,
                        0L, 0L, 0L, 0L)
                .getData();
        // Sorts in place by file version, ascending, so the list returned by the search must be
        // mutable. For example, versions 3, 1 and 2 are deleted in the order 1, 2, 3.
        documentData.sort(Comparator.comparing(o -> o.getFileVersions().getVersion()));
        long deletedCount = 0;
        // Each failed deletion is swallowed, so deletedCount counts only the successes and the
        // result flag is still true. For example, 5 matches with 2 failures report 3.
        for (ExtendedDocumentData document : documentData) {
            try {
                this.fileService.deleteFile(document.getLFileId());
                deletedCount++;
            } catch (Exception ignored) {
            }
        }
        return new RestResult(true, messageHelper.getMessage("Znalezione_dokumenty_zostaly_usuniete") + ". "
                + messageHelper.getMessage("Liczba_usunietych_dokumentow") + ": " + deletedCount);
    }

    @PostMapping("{docClassId}/results/print")
    public URI printSearchedDocumentsFromClass(HttpServletRequest request,
                                               @PathVariable Long docClassId,
                                               @RequestBody DocumentClassSearchModel documentClassSearchModel,
                                               @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                               @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        authorizationHelper.assertFullRights(
                String.format(rightLevelPattern, docClassId, DocumentClassRightType.PRINTING.getSubPath()),
                () -> {
                });
        // The same sort options as the paged search are passed. The file ids are then copied in
        // that order, so the merged PDF follows the requested sort.
        List<ExtendedDocumentData> documentData = documentClassSearchService.search(docClassId,
                documentClassSearchModel,
                0L, 0L, orderBy, "DESC".equals(orderDirection.name()) ? 1L : 2L).getData();
        List<Long> filesToConvert = new LinkedList<>();
        for (ExtendedDocumentData document : documentData) {
            filesToConvert.add(document.getLFileId());
        }
        // Draws UUIDs until it finds one not yet in the cache, so a new entry never overwrites one
        // that is still waiting.
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportCache.containsKey(id));
        exportCache.put(id, filesToConvert);
        // For example, the path /app/documents/class/search/7/results/print with no query becomes
        // that path plus "?id=" and the UUID. That is the URI the GET mapping below expects.
        URI redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    @GetMapping("{docClassId}/results/print")
    public void printSearchedDocumentsFromClass(HttpServletResponse response,
                                                @RequestParam UUID id,
                                                @PathVariable Long docClassId) throws IOException {
        // The GET is a separate request, so the rights check is repeated here; knowing the id
        // alone does not grant access.
        authorizationHelper.assertFullRights(
                String.format(rightLevelPattern, docClassId, DocumentClassRightType.PRINTING.getSubPath()),
                () -> {
                });
        // Read, then remove, so a second download with the same id finds nothing. An id that was
        // never issued, was already used, or has expired also yields null here.
        List<Long> filesToConvert = exportCache.get(id);
        exportCache.remove(id);
        // Headers must be set before the output stream is written. The file name is always
        // Documents.pdf.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"Documents.pdf\"");
        try {
            DocsMerger.merge(filesToConvert, response.getOutputStream());
        } catch (IOException e) {
            log.info("Wystąpił błąd podczas łączenia dokumentów");
            throw e;
        }
    }

    @PostMapping("{docClassId}/results/export/{extension}")
    public URI exportDocumentsFromClass(HttpServletRequest request,
                                        @PathVariable Long docClassId,
                                        @RequestBody DocumentClassSearchModel documentClassSearchModel,
                                        @PathVariable String extension,
                                        @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                        @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        authorizationHelper.assertFullRights(
                String.format(rightLevelPattern, docClassId, DocumentClassRightType.READ.getSubPath()),
                () -> {
                });
        // Keeps the index ids in the order the request lists them. This queue fixes the export's
        // column order, and prepareColumns empties it.
        Queue<String> columnOrder = documentClassSearchModel.indexFilters().stream()
                .map(DocumentSearchVariableSearchModel::id)
                .collect(Collectors.toCollection(LinkedList::new));
        // Unlike print and delete, the limit here is Long.MAX_VALUE.
        List<ExtendedDocumentData> documentData =
                documentClassSearchService.search(docClassId, documentClassSearchModel, 0L, Long.MAX_VALUE, orderBy,
                        "DESC".equals(orderDirection.name()) ? 1L : 2L).getData();
        Map<String, Object> dateFilters = documentClassSearchModelMapper.getDateFilters(
                documentClassSearchModel.addToArchiveDate());
        Map<String, Object> ownerFilters = documentClassSearchModelMapper.getAuthorFilters(
                documentClassSearchModel.owner());
        // An empty search result throws a ServiceException at this point, so the client gets a 400
        // and nothing is cached.
        List<Map<Long, String>> indexData = getIndexData(documentData);
        List<ExportColumn> columns = prepareColumns(documentData, indexData, columnOrder, dateFilters, ownerFilters);
        // Only the built columns are cached. The extension is first interpreted by the GET, so an
        // unknown extension fails only at download time.
        return getRedirectUri(request, columns);
    }

    @GetMapping("{docClassId}/results/export/{extension}")
    public void exportDocumentsFromClass(HttpServletResponse response,
                                         @PathVariable Long docClassId,
                                         @PathVariable String extension,
                                         @RequestParam UUID id) throws IOException {
        authorizationHelper.assertFullRights(
                String.format(rightLevelPattern, docClassId, DocumentClassRightType.READ.getSubPath()),
                () -> {
                });
        // getCachedColumns removes the entry, so this export link also works only once.
        exportDocuments(getCachedColumns(id), response, extension);
    }

    /**
     * Builds one map per document, from index id to value, in the same order as documentData.
     * Collectors.toMap throws IllegalStateException on a duplicate id within one document, and
     * NullPointerException on a null value.
     */
    private List<Map<Long, String>> getIndexData(List<ExtendedDocumentData> documentData) {
        if (documentData.isEmpty()) {
            throw new ServiceException(messageHelper.getMessage("Brak_dokumentow_do_eksportu"));
        }
        return documentData.stream()
                .map(
                        d -> d.getAlIndecies().stream().collect(Collectors.toMap(IndexData::getId, IndexData::getValue)))
                .toList();
    }

    /**
     * Uses the same unique-UUID and URI-suffix scheme as the print POST, but stores entries in the
     * column cache instead.
     */
    private URI getRedirectUri(HttpServletRequest request, List<ExportColumn> columns) {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportColumnsCache.containsKey(id));
        exportColumnsCache.put(id, columns);
        URI redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    /**
     * Returns null for an unknown, expired or already used id, and removes the entry otherwise.
     */
    private List<ExportColumn> getCachedColumns(UUID id) {
        List<ExportColumn> columns = exportColumnsCache.get(id);
        exportColumnsCache.remove(id);
        return columns;
    }

    /**
     * Index columns come from the requested order, but only ids present in the first document's
     * map are used. For example, an order of 12, 5, 9, with a first row holding 5 and 12, yields
     * columns 12 then 5. Each column reads every row by that id, so a row without the id gives
     * null.
     */
    private List<ExportColumn> prepareColumns(
            List<ExtendedDocumentData> documentData, List<Map<Long, String>> indexData,
            Queue<String> columnOrder, Map<String, Object> dateFilters, Map<String, Object> ownerFilters) {
        List<ExportColumn> columns = new LinkedList<>();
        if (!indexData.isEmpty()) {
            Map<Long, String> firstRow = indexData.get(0);
            while (!columnOrder.isEmpty()) {
                String indexId = columnOrder.poll();
                // The id is a string in the request model, so a non-numeric id throws
                // NumberFormatException here, which the advice turns into a 400.
                if (firstRow.containsKey(Long.parseLong(indexId))) {
                    columns.add(buildExportColumn(documentClassService.getDocumentClassIndexTranslation(
                                    Long.parseLong(indexId), TranslatedFieldType.NAME), indexData,
                            indices -> indices.get(Long.parseLong(indexId))));
                }
            }
        }
        // BooleanUtils.toBoolean is true for "on" and false for "". Null or any other value throws
        // IllegalArgumentException, which also ends as a 400, so the client must always send the
        // flag.
        if (BooleanUtils.toBoolean((String) dateFilters.get("showDate"), "on", "")) {
            columns.add(buildExportColumn(messageHelper.getMessage("Data_dokumentu"), documentData,
                    DocumentData::getSDocumentDate));
        }
        // The owner column follows the same "on" or "" rule, using showAuthor from the owner
        // filters.
        if (BooleanUtils.toBoolean((String) ownerFilters.get("showAuthor"), "on", "")) {
            columns.add(buildExportColumn(messageHelper.getMessage("Wlasciciel"), documentData,
                    ExtendedDocumentData::getOwner));
        }
        return columns;
    }

    private void exportDocuments(List<ExportColumn> columns,
                                 HttpServletResponse response,
                                 String extension) throws IOException {
        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Dokumenty"))
                .columns(columns)
                .build();
        // Matches the path value, after upper-casing, against the ExportExtension constant names.
        // A lowercase value therefore selects its upper-case constant, and an unknown value throws
        // IllegalArgumentException.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"",
                extensionEnum.getExtension()));
        // The headers are set above, before exportService writes to the output stream.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * T is either a row map of index values or a document, so the index columns and the date and
     * owner columns share one builder path.
     */
    private <T> ExportColumn buildExportColumn(String name, List<T> data, Function<T, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name)
                .data(data)
                .by(supplier)
                .build();
    }
}
