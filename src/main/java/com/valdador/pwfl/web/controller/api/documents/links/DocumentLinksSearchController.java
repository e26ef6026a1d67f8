/*
 * REST endpoints that, for one link id, search documents through the link search service, audit
 * those searches, check print rights per document class, and produce merged PDFs or tabular
 * exports of the results. Every endpoint first asserts full or partial rights on the link's right
 * path. Print and export each run in two steps: a POST runs the search, stores file ids or export
 * columns in an in-memory cache under a fresh random UUID, and returns the request URI with that
 * id appended. The matching GET then reads and removes the entry and streams the output. Sort
 * parameters are mapped to the service's numeric codes identically in every search call.
 */
package com.valdador.pwfl.web.controller.api.documents.links;

import com.google.common.cache.CacheBuilder;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocsMerger.DocsMerger;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.links.mapper.DocumentLinkSearchModelMapper;
import com.valdador.pwfl.archive.links.model.DocumentLinkDocumentClassSearchModel;
import com.valdador.pwfl.archive.links.model.DocumentLinkSearchModel;
import com.valdador.pwfl.archive.links.service.DocumentLinksSearchService;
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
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
@RequestMapping("documents/links/search")
@Api(hidden = true)
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentLinksSearchController {

    private static final Logger log = LoggerFactory.getLogger(DocumentLinksSearchController.class);

    private final DocumentLinksSearchService documentLinksSearchService;
    private final AuthorizationHelper authorizationHelper;
    private final DocumentClassService documentClassService;
    private final DocumentLinkSearchModelMapper documentLinkSearchModelMapper;
    /**
     * Built once with a %d placeholder. Each endpoint fills it with String.format and the link id,
     * so every right check targets that link's node.
     */
    private final String rightLevelPattern = RightTreeBuilder.builder()
            .system()
            .archive()
            .links()
            .custom("%d")
            .build();
    // Results prepared by the POST endpoints, fetched once by the matching GET endpoints within an hour
    private final Map<UUID, List<Long>> exportCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS).<UUID, List<Long>>build().asMap();
    /**
     * Same pattern as exportCache, but holding prepared export columns. Both caches are map views
     * of Guava caches, so put, get and remove go through the cache, and entries vanish one hour
     * after they are written.
     */
    private final Map<UUID, List<ExportColumn>> exportColumnsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS).<UUID, List<ExportColumn>>build().asMap();
    private final ExportService exportService;
    private final LinkService linkService;
    private final MessageHelperBean messageHelper;

    /**
     * Returns one page of results, selected by start and limit, and records an audit entry that
     * says whether the search succeeded or failed.
     */
    @PostMapping("{linkId}/results")
    public CountedResult<DocumentData> searchDocumentsFromLink(
            HttpServletRequest request,
            @PathVariable Long linkId,
            @RequestBody DocumentLinkSearchModel documentLinkSearchModel,
            @RequestParam(name = "start", required = false) Long start,
            @RequestParam(name = "limit", required = false) Long limit,
            @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
            @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        // The right check runs before anything is read or audited, so a refused caller leaves no
        // search audit entry.
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {
        });

        // Joins the class ids with commas, e.g. classes 3 and 8 give "3,8". An empty class list
        // gives an empty string, which the removeIf below then drops.
        String searchedDocumentClasses = documentLinkSearchModel.documentClasses()
                .stream()
                .map(documentClass -> documentClass.id().toString())
                .collect(Collectors.joining(","));

        // The date filter and its value are dereferenced without checks, so the request body must
        // carry an archive-date filter.
        DocumentSearchVariableSearchModel addToArchiveDate = documentLinkSearchModel.addToArchiveDate();
        String dateFinish = addToArchiveDate.value().getTo();
        String dateStart = addToArchiveDate.value().getFrom();

        Map<String, Object> auditParams = new HashMap<>();
        auditParams.put("lines[0].varValue", linkId);
        auditParams.put("searchedDocumentClasses", searchedDocumentClasses);
        auditParams.put("dateStart", dateStart);
        auditParams.put("dateFinish", dateFinish);
        // Filter entries from the mapper are merged last, so on a key clash they replace the
        // values put above.
        auditParams.putAll(documentLinkSearchModelMapper.getFiltersMap(documentLinkSearchModel.linkFilters()));
        // Drops null and empty-string values so the audit only lists parameters the user actually
        // filled in.
        auditParams.entrySet()
                .removeIf(entry -> entry.getValue() == null || (entry.getValue() instanceof String && ((String) entry.getValue()).isEmpty()));
        AuditBuilder auditBuilder = AuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_SEARCH_LINK)
                .params(auditParams);
        // Success is audited only after the search returns. On any exception a failure entry is
        // written and the same exception is rethrown unchanged.
        try {
            // orderBy 0 stays 0, and any other value is shifted up by one, e.g. 2 becomes 3.
            // Direction DESC maps to 1, and every other direction maps to 2.
            CountedResult<DocumentData> result = documentLinksSearchService.search(
                    linkId,
                    documentLinkSearchModel,
                    start,
                    limit,
                    (long) (orderBy.intValue() == 0 ? 0 : orderBy.intValue() + 1),
                    "DESC".equals(orderDirection.name()) ? 1L : 2L
            );
            auditBuilder.buildSuccess(request);
            return result;
        }catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }
    }

    /**
     * Returns RestResult(true, names) when at least one requested class has print right -1, with
     * the translated class names joined by ", ". Otherwise it returns RestResult(false). Here true
     * signals missing rights.
     */
    @PostMapping("{linkId}/results/rights/print")
    public RestResult canPrintSearchedDocuments(
            @PathVariable Long linkId,
            @RequestBody List<Long> documentClasses) throws SQLException {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});
        Map<Long, Long> rightMap = getRightMap(documentClasses);
        if (rightMap.containsValue(-1L)) {
            List<String> documentClassesWithNoRights = new ArrayList<>();
            List<Long> classes = rightMap.entrySet()
                    .stream()
                    .filter((entry) -> entry.getValue().equals(-1L))
                    .map(Map.Entry::getKey)
                    .toList();
            for (Long id : classes) {
                documentClassesWithNoRights.add(documentClassService.getDocumentClassTranslation(id, TranslatedFieldType.NAME));
            }
            return new RestResult(true, String.join(", ", documentClassesWithNoRights));
        }
        return new RestResult(false);
    }

    /**
     * Queries the printing right of each class for the current user's name and maps class id to
     * the returned code. Duplicate ids collapse into one entry. Callers treat -1 as no right and 0
     * or 1 as printable.
     */
    private Map<Long, Long> getRightMap(final List<Long> documentClasses) throws SQLException {
        String username = UserContext.current().getUser().getUserName();
        Map<Long, Long> rightMap = new HashMap<>();
        for (Long id : documentClasses) {
            long printRights = Authorization.checkRight(
                    RightTreeBuilder
                            .builder()
                            .system()
                            .archive()
                            .docClasses()
                            .custom(id)
                            .printing()
                            .build(),
                    username, false, false);
            rightMap.put(id, printRights);
        }

        return rightMap;
    }

    /**
     * Runs the full search, keeps only documents whose class right permits printing, and caches
     * their file ids for the GET of the same path.
     */
    @PostMapping("{linkId}/results/print")
    public URI printSearchedDocumentsFromLink(
            HttpServletRequest request,
            @PathVariable Long linkId,
            @RequestBody DocumentLinkSearchModel documentLinkSearchModel,
            @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
            @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection
    ) throws SQLException {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});
        Map<Long, Long> rightMap = getRightMap(documentLinkSearchModel.documentClasses().stream().map(DocumentLinkDocumentClassSearchModel::id).toList());
        List<DocumentData> documentData = documentLinksSearchService.search(
                        linkId,
                        documentLinkSearchModel,
                        0L,
                        0L,
                        (long) (orderBy.intValue() == 0 ? 0 : orderBy.intValue() + 1),
                        "DESC".equals(orderDirection.name()) ? 1L : 2L)
                .getData()
                .stream()
                .filter(document -> {
                    // Looks up the right code of the document's class in the map built from the
                    // request's classes. Only codes 0 and 1 pass, so -1 and any other value drop
                    // the document.
                    Long right = rightMap.get(document.getLDocClassId());
                    return right.equals(0L) || right.equals(1L);
                })
                .toList();
        // File ids keep the search order, so the merged PDF follows the requested sort.
        List<Long> filesToConvert = new LinkedList<>();

        for (DocumentData document : documentData) {
            filesToConvert.add(Long.valueOf(document.getLFileId()));
        }

        // Draws UUIDs until one is unused, so an existing cache entry is never overwritten.
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportCache.containsKey(id));
        exportCache.put(id, filesToConvert);

        // Appends the id with & if the URI already has a query, otherwise with ?, e.g. a path
        // ending in /print becomes /print?id=<uuid>.
        URI redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    /**
     * Second step of printing. It takes the id returned by the POST, and because the entry is
     * removed on read, each id can be downloaded only once.
     */
    @GetMapping("{linkId}/results/print")
    public void printSearchedDocumentsFromLink(HttpServletResponse response, @RequestParam UUID id, @PathVariable Long linkId) throws IOException {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});
        List<Long> filesToConvert = exportCache.get(id);
        exportCache.remove(id);

        // Headers are set before the merge writes to the output stream, since they cannot change
        // once the body has started.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + "Documents.pdf" + "\"");

        try {
            // Merges the cached files, in list order, straight into the response body. An
            // IOException is logged at info level and rethrown.
            DocsMerger.merge(filesToConvert, response.getOutputStream());
        } catch (IOException e) {
            log.info("Wystąpił błąd podczas łączenia dokumentów");
            throw e;
        }
    }

    /**
     * Fetches every match, with limit Long.MAX_VALUE, and builds the export columns. The extension
     * is not read here, but it stays in the returned URI so the GET receives it.
     */
    @PostMapping("{linkId}/results/export/{extension}")
    public URI exportDocumentsFromLink(HttpServletRequest request, @PathVariable Long linkId, @RequestBody DocumentLinkSearchModel documentLinkSearchModel, @PathVariable String extension,
                                       @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                       @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});
        List<DocumentData> documentData = documentLinksSearchService.search(
                linkId,
                documentLinkSearchModel,
                0L,
                Long.MAX_VALUE,
                (long) (orderBy.intValue() == 0 ? 0 : orderBy.intValue() + 1),
                "DESC".equals(orderDirection.name()) ? 1L : 2L).getData();

        // Column order follows the order of the link filters, and the queue is consumed by
        // prepareColumns.
        Queue<String> columnOrder = documentLinkSearchModel.linkFilters().stream().map(DocumentSearchVariableSearchModel::id).collect(Collectors.toCollection(LinkedList::new));
        // The date column appears only when the archive-date filter marks it as shown.
        boolean showDate = documentLinkSearchModel.addToArchiveDate().value().getExtraValueSearchModel().isShowColumn();
        // Throws a ServiceException when the search found nothing, so no cache entry is created
        // for an empty export.
        List<Map<Long,String>> indexData = getIndexData(documentData);

        List<ExportColumn> columns = prepareColumns(documentData, indexData, columnOrder, showDate);

        return getRedirectUri(request, columns);
    }

    @GetMapping("{linkId}/results/export/{extension}")
    public void exportDocumentsFromLink(HttpServletResponse response, @PathVariable Long linkId, @PathVariable String extension, @RequestParam UUID id) throws IOException {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});
        // Reads and removes the cached columns, so a repeated GET with the same id finds nothing.
        exportDocuments(getCachedColumns(id), response, extension);
    }

    /**
     * Turns each document's index list into a map from index id to value, keeping the document
     * order. Collectors.toMap throws IllegalStateException if one document repeats an index id.
     */
    private List<Map<Long, String>> getIndexData(final List<DocumentData> documentData) {
        if (documentData.isEmpty()) {
            throw new ServiceException(messageHelper.getMessage("Brak_dokumentow_do_eksportu"));
        }

        return documentData
                .stream()
                .map(list -> list.getAlIndecies()
                        .stream()
                        .collect(Collectors.toMap(IndexData::getId, IndexData::getValue)))
                .toList();
    }

    /**
     * Builds the columns as the class name first, then index columns in filter order, then the
     * optional date column. Example: filters "5" and "9" with a first row holding only index 5
     * give the columns class, index 5 and, if shown, date.
     */
    private List<ExportColumn> prepareColumns(final List<DocumentData> documentData, final List<Map<Long, String>> indexData, final Queue<String> columnOrder, final boolean showDate) {
        List<ExportColumn> columns = new LinkedList<>();
        columns.add(buildExportColumn(messageHelper.getMessage("Klasa_dokumentow"), documentData, DocumentData::getDocClassViewName));
        if (!indexData.isEmpty()) {
            Map<Long, String> firstRow = indexData.get(0);

            // Polling empties the queue, so it can serve a single call only.
            while (!columnOrder.isEmpty()) {
                String indexId = columnOrder.poll();
                // Only the first row decides whether an index column appears. Rows lacking that
                // index get null from the map. A non-numeric filter id makes parseLong throw
                // NumberFormatException.
                if (firstRow.containsKey(Long.parseLong(indexId))) {
                    columns.add(buildExportColumn(
                            linkService.getLinkIndexTranslation(Long.parseLong(indexId), TranslatedFieldType.NAME),
                            indexData,
                            indices -> indices.get(Long.parseLong(indexId))));
                }
            }
        }
        if (showDate) {
            columns.add(buildExportColumn(messageHelper.getMessage("Data_dokumentu"), documentData, DocumentData::getSDocumentDate));
        }

        return columns;
    }

    /**
     * Same caching and URI scheme as the print POST, but stores into exportColumnsCache.
     */
    private URI getRedirectUri(final HttpServletRequest request, final List<ExportColumn> columns) {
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
     * Get followed by remove makes the id single-use, and an unknown or expired id yields null.
     */
    private List<ExportColumn> getCachedColumns(final UUID id) {
        List<ExportColumn> columns = exportColumnsCache.get(id);
        exportColumnsCache.remove(id);
        return columns;
    }

    /**
     * Builds an export model titled with a localized message and streams it in the requested
     * format.
     */
    private void exportDocuments(final List<ExportColumn> columns, final HttpServletResponse response, final String extension) throws IOException {
        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Dokumenty")).columns(columns).build();

        // The path text is upper-cased to match enum constant names. A text with no matching
        // constant makes valueOf throw IllegalArgumentException before any header is set.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        // The file name uses the enum's own extension string, not the raw path text.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());

    }

    /**
     * The method is generic, so a column can read cells either from DocumentData rows or from
     * index-value maps. The function turns each row into its cell text.
     */
    private <T> ExportColumn buildExportColumn(final String name, final List<T> data, Function<T, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name)
                .data(data)
                .by(supplier)
                .build();
    }
}
