/*
 * Serves the REST endpoints for document classes: listing the classes the session user may use,
 * paging and exporting them, reading one class, reporting per-class print, modify and delete
 * rights, and creating, updating, deleting or reordering classes. Each changing endpoint first
 * calls AuthorizationHelper with a callback that throws NotFullRightsException, then calls
 * DocumentClassService, then puts a success audit on the request. Filtered export takes two
 * requests: the POST parks the client's list in exportCache under a fresh UUID and returns a URI
 * carrying that id, and the GET with the id removes the list and streams it. Without an id, the
 * GET builds the list from the service.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.cuf.archive.exception.DocumentClassNotFound;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentUploadSource;
import com.valdador.pwfl.archive.ExpirationType;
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
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.archive.CipherAlgorithmDto;
import com.valdador.pwfl.web.dto.archive.CreateDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassDto;
import com.valdador.pwfl.web.dto.archive.ExpirationTypeDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentClassDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.DocumentClassMapper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("documents")
@Api(tags = "document classes")
public class DocumentClassController {

    private static final Logger log = LoggerFactory.getLogger(DocumentClassController.class);
    /**
     * Collaborators are set once by the constructor and never reassigned; apart from these and
     * exportCache, the controller keeps no state between requests.
     */
    private final DocumentClassService documentClassService;
    private final DocumentClassMapper documentClassMapper;
    private final ExportService exportService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;
    /**
     * Holds lists posted to exportFilteredDocumentClasses until the matching GET export takes them
     * out. Those two calls are separate requests and may run on different threads, so the map is
     * concurrent. A list that is never taken is dropped an hour after it was posted.
     */
    private final Map<UUID, List<ReadDocumentClassDto>> exportCache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.HOURS).<UUID, List<ReadDocumentClassDto>>build().asMap();

    
    
    @ResponseBody
	@GetMapping("classes")
	@ApiOperation(value = "Downloading document classes", notes = "The answer contains a list of document classes "
			+ "to which the logged-in user has permissions")
	@ApiResponses({ @ApiResponse(code = 200, message = "Search results matching criteria"),
		@ApiResponse(code = 400, message = "Bad input parameter") })
	public List<DocumentClass> getDocumentClasses(@ApiParam(value = "Type of rights to add documents to the system: " + "\n            "
			+ "- **ALL** - to process or archive" + "\n            "
			+ "- **PROCESS** - to process" + "\n            "
			+ "- **ARCHIVE** - to archive") @RequestParam(required = false, defaultValue = "ALL") DocumentUploadSource rightType) {
		// Classes come from the service already filtered for the session user and rightType; each
		// class then costs two more service lookups, one per translated field, so n classes make
		// 2n translation calls.
		List<DocumentClass> docClasses = documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName(), rightType);
		return docClasses.stream().map(documentClass -> {
			TranslatedDocumentClass translatedDocumentClass = new TranslatedDocumentClass();
			// copyProperties fills the subclass from the entity's bean properties, so each
			// returned element carries the entity's values plus the two translated strings set
			// below.
			BeanUtils.copyProperties(documentClass, translatedDocumentClass);
			String translatedName = documentClassService.getDocumentClassTranslation(documentClass.getId(),
					TranslatedFieldType.NAME);
			translatedDocumentClass.setNameTranslated(translatedName);
			String translatedDescription = documentClassService.getDocumentClassTranslation(documentClass.getId(),
					TranslatedFieldType.DESCRIPTION);
			translatedDocumentClass.setDescriptionTranslated(translatedDescription);
			return translatedDocumentClass;
		}).collect(Collectors.toList());

	}

    @GetMapping("classes/all")
    @ResponseBody
    @ApiOperation(value = "Downloading document classes", notes = "Retrieves a list of available document classes for logged-in user")
    @ApiResponses({@ApiResponse(code = 200, message = "OK")})
    public CountedResult<ReadDocumentClassDto> getAllDocumentClasses(
            @ApiParam(value = "Class with adding rights", defaultValue = "false") @RequestParam(required = false, defaultValue = "false") boolean withAddingRight,
            @ApiParam(value = "Result number from which results are to be returned") @RequestParam(required = false) Integer start,
            @ApiParam(value = "Number of returned results") @RequestParam(required = false) Integer limit,
            @ApiParam(value = "Sort by", defaultValue = "orderId") @RequestParam(required = false, defaultValue = "orderId") String sortBy,
            @ApiParam(value = "Sort direction", defaultValue = "ASC", allowableValues = "ASC,DESC") @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection
    ) {
        // The whole list is loaded, mapped and sorted in memory before paging; sortBy names a
        // ReadDocumentClassDto property, and text ordering ignores case.
        List<ReadDocumentClassDto> documentClasses =
                documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName(), withAddingRight).stream()
                        .map(documentClassMapper::toReadDocumentClassDto)
                        .sorted(DtoComparator.of(ReadDocumentClassDto.class, sortBy, sortDirection).withIgnoreCase(true))
                        .collect(Collectors.toList());
        // Paging runs after sorting, so each page is a slice of one global order rather than a
        // sorted slice of unordered data.
        return Paginator.forAll(documentClasses).viewPageByOffset(start, limit);
    }

    @GetMapping("classes/export/{extension}")
    @ResponseBody
    @ApiOperation(value = "Exporting document classes", notes = "Export document classes for logged-in user")
    @ApiResponses({@ApiResponse(code = 200, message = "OK")})
    public void exportDocumentClasses(
            HttpServletResponse response,
            @ApiParam(value = "Extension", required = true) @PathVariable String extension,
            @ApiParam(value = "Sort by", defaultValue = "orderId") @RequestParam(required = false, defaultValue = "orderId") String sortBy,
            @ApiParam(value = "Sort direction", defaultValue = "ASC", allowableValues = "ASC,DESC") @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
            @RequestParam(required = false) UUID id
    ) throws IOException {
        // Rows come from one of two sources: with an id, the list stored by
        // exportFilteredDocumentClasses; without one, every class visible to the user, sorted as
        // requested.
        List<ReadDocumentClassDto> documentClasses;
        if(id!=null){
            // remove takes the entry out, so one id serves a single download; the posted list is
            // exported in the order it arrived, and sortBy and sortDirection are not applied to
            // it.
            documentClasses = exportCache.remove(id);
        } else { 
            // The service gets false here, the same flag getAllDocumentClasses uses by default, so
            // an export without an id covers the same classes as that default listing.
            documentClasses =
                    documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName(), false).stream()
                            .map(documentClassMapper::toReadDocumentClassDto)
                            .sorted(DtoComparator.of(ReadDocumentClassDto.class, sortBy, sortDirection).withIgnoreCase(true))
                            .collect(Collectors.toList());
        }
        // Two columns, each with a header text from a message key, read one translated field from
        // every row of the same list.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create().name(messageHelper.getMessage("Nazwa_klasy")).data(documentClasses)
                        .by(ReadDocumentClassDto::getTranslatedName).build(),
                ExportColumnBuilder.create().name(messageHelper.getMessage("Opis_klasy")).data(documentClasses)
                        .by(ReadDocumentClassDto::getTranslatedDescription).build()
        );

        ExportModel model = ExportModel.builder().title(messageHelper.getMessage("Klasy_dokumentow")).columns(columns).build();
        // This runs before any header is set, so an unknown extension makes valueOf throw
        // IllegalArgumentException, which handleBadRequests answers with 400. toUpperCase lets a
        // lower-case path value match the constant name.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        // A generic binary type plus attachment disposition make the client save the body; the
        // file name takes its suffix from the enum's extension, not from the raw path text.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        // The service writes the model straight to the response stream; the method itself returns
        // nothing.
        exportService.export(model, extensionEnum, response.getOutputStream());
    }
    
    @ApiOperation(value = "", hidden = true)
    @PostMapping("classes/export/{extension}")
    @ResponseBody
    public URI exportFilteredDocumentClasses(
            HttpServletRequest request,
            @RequestBody List<ReadDocumentClassDto> documentClasses,
            @PathVariable String extension
    ) throws URISyntaxException {
        // putIfAbsent returns null only when the key was free, so the loop draws another UUID if
        // one already holds a pending list and never overwrites another client's entry.
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportCache.putIfAbsent(id, documentClasses) != null);

        // The answer is this request's own path plus an id parameter, which addresses the GET
        // export with the same extension, e.g. a POST to …/classes/export/{extension} answers
        // …/classes/export/{extension}?id=<uuid>.
        URI redirectUri = URI.create(request.getRequestURI());
        // & is used when the URI already has a query and ? otherwise, so the id is always a
        // well-formed parameter.
        if(redirectUri.getQuery()!=null){
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("classes/{documentClassId}/basic")
    @ResponseBody
    public ReadDocumentClassDto getDocumentClassBasic(@PathVariable Long documentClassId) {
        // The right path covers this one class, and the check accepts partial rights, unlike
        // getDocumentClass, which asks for full administration rights; a refusal throws from the
        // callback and ends in 401.
        String rightLevel = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build();
        authorizationHelper.assertFullOrPartRights(rightLevel, () -> {
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        });

        DocumentClass documentClass = documentClassService.get(documentClassId);
        // A missing class is reported as IllegalArgumentException, so the caller gets 400 with a
        // message that includes the requested id.
        if (documentClass == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", new Object[] {documentClassId}));
        }
        return documentClassMapper.toReadDocumentClassDto(documentClass);
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("classes/{documentClassId}")
    @ResponseBody
    public DocumentClassDto getDocumentClass(@PathVariable Long documentClassId) throws DocumentClassNotFound {
        authorizationHelper.assertFullAdministrationRights(() -> {
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        });

        // Besides the id, get receives the names directory and directory.device; a null result
        // still ends in 400 through the check below.
        DocumentClass documentClass = documentClassService.get(documentClassId, "directory", "directory.device");
        if (documentClass == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", new Object[] {documentClassId}));
        }
        return documentClassMapper.toDocumentClassDto(documentClass);
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("classes/{documentClassId}/moveUp")
    @ResponseBody
    public void moveUpDocumentClass(@PathVariable Long documentClassId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        });

        // Although mapped to GET, this call changes the stored order of classes, so it carries the
        // same full-administration guard as the other changing endpoints.
        documentClassService.moveUpDocumentClass(documentClassId);
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("classes/{documentClassId}/rights/print")
    @ResponseBody
    public boolean hasPrintRights(@PathVariable long documentClassId) {
        // A return code of 0 from checkRight counts as granted; every other code yields false.
        return Authorization.checkRight(RightTreeBuilder.builder()
                .system().archive().docClasses().custom(documentClassId).printing().build(),
                UserContext.current().getUser().getUserName(), false, false) == 0;
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("classes/{documentClassId}/rights/modify")
    @ResponseBody
    public boolean hasModifyRights(@PathVariable long documentClassId) {
        // Same check as hasPrintRights, against the modify leaf of the class's right path; only a
        // result code of 0 answers true.
        return Authorization.checkRight(RightTreeBuilder.builder()
                .system().archive().docClasses().custom(documentClassId).modify().build(),
                UserContext.current().getUser().getUserName(), false, false) == 0;
    }

    @ApiOperation(value = "", hidden = true)
    @GetMapping("classes/{documentClassId}/rights/delete")
    @ResponseBody
    public boolean hasDeleteRights(@PathVariable long documentClassId) {
        // Same check as hasPrintRights, against the delete leaf of the class's right path.
        return Authorization.checkRight(RightTreeBuilder.builder()
                .system().archive().docClasses().custom(documentClassId).delete().build(),
                UserContext.current().getUser().getUserName(), false, false) == 0;
    }

    @GetMapping("expirationTypes")
    @ResponseBody
    @ApiOperation(value = "Downloading available expiration types", notes = "Retrieves a list of available expiration types for document class")
    @ApiResponses({@ApiResponse(code = 200, message = "OK")})
    public List<ExpirationTypeDto> getExpirationTypes() {
        // One DTO per enum constant, in declaration order, with no rights check, so every user
        // gets the same list.
        return Arrays.asList(ExpirationType.values()).stream().map(ExpirationTypeDto::from).collect(Collectors.toList());
    }

    @GetMapping("cipherAlgorithms")
    @ResponseBody
    @ApiOperation(value = "Downloading available cipher algorithms", notes = "Retrieves a list of available cipher alhorithms for document class")
    @ApiResponses({@ApiResponse(code = 200, message = "OK")})
    public List<CipherAlgorithmDto> getCipherAlgorithms() {
        // Built like getExpirationTypes: one DTO per CipherAlgorithm constant, in declaration
        // order.
        return Arrays.asList(CipherAlgorithm.values()).stream().map(CipherAlgorithmDto::from).collect(Collectors.toList());
    }

    @ApiOperation(value = "", hidden = true)
    @PostMapping("classes")
    @ResponseBody
    public RestResult createDocumentClass(HttpServletRequest request, @RequestBody CreateDocumentClassDto createDocumentClassDto) {
        // The rights check runs first, so a refused user gets 401 and nothing is created or
        // audited; the callback logs before it throws.
        authorizationHelper.assertFullAdministrationRights(() -> {
            log.info("Nie można dodać klasy dokumentu z powodu braku uprawnień");
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_aby_dodac_klase_dokumentow"));
        });

        // The audit type is fixed here, but success is built only after the create call returns,
        // so an exception from the service leaves no success audit on the request.
        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ADD_DOCCLASS);

        DocumentClass documentClass = documentClassMapper.toEntity(createDocumentClassDto);
        documentClassService.createDocumentClass(documentClass);
        // The new id is read back by looking the class up by name right after creation, so the
        // audit records the stored id; this depends on the name finding the class just created.
        auditBuilder.params(this.createAddDocClassAuditParams(createDocumentClassDto, documentClassService.getDocumentClass(documentClass.getName(), new String[0]).getId()));

        // The audit goes on the request as attribute "audit" instead of being returned; the body
        // is only a success flag.
        request.setAttribute("audit", auditBuilder.buildSuccess());
        return new RestResult(true);
    }

    @ApiOperation(value = "", hidden = true)
    @PatchMapping("classes/{documentClassId}")
    @ResponseBody
    public void updateDocumentClass(HttpServletRequest request, @PathVariable Long documentClassId, @RequestBody UpdateDocumentClassDto updateDocumentClassDto) {
        authorizationHelper.assertFullAdministrationRights(() -> {
            log.info("Nie można zmienić klasy dokumentu z powodu braku uprawnień");
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_aby_zmienic_klase_dokumentow"));
        });

        // The old state, with its directory, must be read before updateDocumentClass runs, because
        // the audit pairs these old values, including the old directory id, with the DTO's new
        // ones.
        DocumentClass documentClassToUpdate = documentClassService.get(documentClassId, "directory");
        documentClassService.updateDocumentClass(documentClassMapper.toEntity(updateDocumentClassDto, documentClassId));

        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_DOCCLASS);
        auditBuilder.params(this.createUpdateDocClassAuditParams(documentClassToUpdate, updateDocumentClassDto));

        request.setAttribute("audit", auditBuilder.buildSuccess());
    }

    @ApiOperation(value = "", hidden = true)
    @DeleteMapping("classes/{documentClassId}")
    @ResponseBody
    public RestResult deleteDocumentClass(HttpServletRequest request, @PathVariable Long documentClassId) {
        authorizationHelper.assertFullAdministrationRights(() -> {
            log.info("Nie można usunąć klasy dokumentu z powodu braku uprawnień");
            throw new NotFullRightsException(messageHelper.getMessage("Brak_uprawnien_aby_usunac_klase_dokumentow"));
        });

        // Deletion happens before the audit is built, so a failing delete throws and leaves no
        // success audit; the audit records only the path id.
        documentClassService.deleteDocumentClass(documentClassId);

        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_DOCCLASS);
        auditBuilder.params(ImmutableMap.of("docClassId", documentClassId));

        request.setAttribute("audit", auditBuilder.buildSuccess());

        return new RestResult(true);
    }

    @ApiOperation(value = "", hidden = true)
    @ResponseBody
    @GetMapping("classes/haveFiles")
    public boolean doDocumentClassesHaveFiles(@RequestParam List<String> documentClassesIds) {
        // Returns true at the first class whose index directory exists and has at least one entry.
        // Unknown classes and classes with a blank index path are skipped, and an empty id list
        // yields false. A non-numeric id makes Long.valueOf throw NumberFormatException, an
        // IllegalArgumentException, which is answered with 400.
        for (String id : documentClassesIds) {
            DocumentClass documentClass = documentClassService.get(Long.valueOf(id));
            if (documentClass == null || StringUtils.isBlank(documentClass.getIndexPath())) {
                continue;
            }
            File documentClassIndexDirectory = new File(documentClass.getIndexPath());
            // Having entries is enough: exists guards the listing, and a directory with any entry
            // at all makes the whole answer true.
            if (documentClassIndexDirectory.exists() && documentClassIndexDirectory.listFiles().length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens the create DTO into audit parameters in which absent values become "" or a default,
     * because Guava's ImmutableMap rejects null values.
     */
    private Map<String, Object> createAddDocClassAuditParams(CreateDocumentClassDto createDocumentClassDto, Long docClassId) {
        String dayCountExpiration = "";
        String endDayExpiration = "";
        String periodExpiration = "";
        ExpirationType expirationType = createDocumentClassDto.getExpirationType();
        // Key length counts only when positive: null, 0 or -1 give "", and 256 gives "256".
        String keyLength = (createDocumentClassDto.getKeyLength() != null && createDocumentClassDto.getKeyLength() > 0) ? createDocumentClassDto.getKeyLength().toString() : "";

        // With no expiration value the type is dropped too, so a type without a value is audited
        // as "on" and all three expiration slots stay empty.
        if (createDocumentClassDto.getExpiration() == null) {
            expirationType = null;
        }
        // The value lands in at most one slot, by type: DAY_COUNT fills docclassExpiretion,
        // END_DAY docclassExpiretion2 and PERIOD docclassExpiretion3; e.g. PERIOD with value "12"
        // gives "", "" and "12".
        if (expirationType != null) {
            dayCountExpiration = expirationType.equals(ExpirationType.DAY_COUNT) ? createDocumentClassDto.getExpiration() : "";
            endDayExpiration = expirationType.equals(ExpirationType.END_DAY) ? createDocumentClassDto.getExpiration() : "";
            periodExpiration = expirationType.equals(ExpirationType.PERIOD) ? createDocumentClassDto.getExpiration() : "";
        }

        // Keys are used exactly as written, spellings such as keyLenght and docclassComperssing
        // included; the directory id goes under directoryName, and a missing one becomes ""
        // through Objects.toString.
        return ImmutableMap.<String, Object>builder()
                .put("docClassId", docClassId)
                .put("docclassName", StringUtils.defaultString(createDocumentClassDto.getName()))
                .put("docclassDescr", StringUtils.defaultString(createDocumentClassDto.getDescription()))
                .put("maxFileSize", Objects.nonNull(createDocumentClassDto.getMaxFileSizeMb()) ? createDocumentClassDto.getMaxFileSizeMb() : "")
                .put("expireDocumentType", Objects.nonNull(expirationType) ? expirationType : "on")
                .put("docclassExpiretion", dayCountExpiration)
                .put("docclassExpiretion2", endDayExpiration)
                .put("docclassExpiretion3", periodExpiration)
                .put("directoryName", Objects.toString(createDocumentClassDto.getDirectoryId(), ""))
                .put("docclassComperssing", createDocumentClassDto.isCompressing())
                .put("docclassEncoding", createDocumentClassDto.isEncoding())
                .put("cipherAlgorithm", Objects.nonNull(createDocumentClassDto.getCipherAlgorithm()) ? createDocumentClassDto.getCipherAlgorithm().name() : "")
                .put("keyLenght", keyLength)
                .put("docclassIndexing", createDocumentClassDto.isIndexing())
                .put("icon", StringUtils.defaultString(createDocumentClassDto.getIconName()))
                .put("iconColor", StringUtils.defaultString(createDocumentClassDto.getIconColor()))
                .build();
    }

    /**
     * Builds before/after pairs for the update audit: each entry joins the old entity value and
     * the DTO value with ";" or " > ", giving strings such as "5 > 10" or "true;false".
     */
    private Map<String, Object> createUpdateDocClassAuditParams(DocumentClass oldDocumentClass, UpdateDocumentClassDto updateDocumentClassDto) {

        // The entity holds its expiration type as the enum's value, hence the comparison with
        // getValue(); the old expiration lands in the slot for its type and the other two stay "".
        String oldDayCountExpiration = ExpirationType.DAY_COUNT.getValue().equals(oldDocumentClass.getExpirationType()) ? oldDocumentClass.getExpiration() : "";
        String oldEndDayExpiration = ExpirationType.END_DAY.getValue().equals(oldDocumentClass.getExpirationType()) ? oldDocumentClass.getExpiration() : "";
        String oldPeriodExpiration = ExpirationType.PERIOD.getValue().equals(oldDocumentClass.getExpirationType()) ? oldDocumentClass.getExpiration() : "";
        String dayCountExpiration = "";
        String endDayExpiration = "";
        String periodExpiration = "";

        // The new side follows the same rule as the create audit: a type without an expiration
        // value is treated as none and printed as "on".
        ExpirationType expirationType = updateDocumentClassDto.getExpirationType();
        if (updateDocumentClassDto.getExpiration() == null) {
            expirationType = null;
        }
        if (expirationType != null) {
            dayCountExpiration = expirationType.equals(ExpirationType.DAY_COUNT) ? updateDocumentClassDto.getExpiration() : "";
            endDayExpiration = expirationType.equals(ExpirationType.END_DAY) ? updateDocumentClassDto.getExpiration() : "";
            periodExpiration = expirationType.equals(ExpirationType.PERIOD) ? updateDocumentClassDto.getExpiration() : "";
        }

        // The stored size is divided by 1024 with integer division and shown beside the DTO's MB
        // value, e.g. 5120 gives 5 and 5000 gives 4; a null size prints as "".
        Long oldMaxFileSize = Objects.nonNull(oldDocumentClass.getMaxFileSize()) ? Long.valueOf(oldDocumentClass.getMaxFileSize().longValue() / 1024L) : null;
        // The old algorithm is shown only while encoding was on; the new side is the enum's name,
        // or "" when none was sent.
        String oldCipherAlgorithm = oldDocumentClass.getCipherAlgorithm() != null && oldDocumentClass.isEncoding() ? oldDocumentClass.getCipherAlgorithm() : "";
        String cipherAlgorithm = Objects.nonNull(updateDocumentClassDto.getCipherAlgorithm()) ? updateDocumentClassDto.getCipherAlgorithm().name() : "";

        // A key length of 0, or none, is recorded as "" on both sides.
        String oldKeyLength = !Objects.equals(oldDocumentClass.getKeyLength(), 0L) ? Objects.toString(oldDocumentClass.getKeyLength(), "") : "";
        String keyLength = !Objects.equals(updateDocumentClassDto.getKeyLength(), 0L) ? Objects.toString(updateDocumentClassDto.getKeyLength(), "") : "";

        // Entries built by plain concatenation, such as the old name, icons and logical
        // connection, print a null as "null", while those wrapped in defaultString or
        // Objects.toString print "". The directory entry reads the id of the directory loaded with
        // the old entity.
        return ImmutableMap.<String, Object>builder()
                .put("docclassId", oldDocumentClass.getId())
                .put("docclassName", oldDocumentClass.getName() + ";" + StringUtils.defaultString(updateDocumentClassDto.getName()))
                .put("docclassDescr", Objects.toString(oldDocumentClass.getDescription(), "") + ";" + StringUtils.defaultString(updateDocumentClassDto.getDescription()))
                .put("maxFileSize", Objects.toString(oldMaxFileSize, "") + " > " + Objects.toString(updateDocumentClassDto.getMaxFileSizeMb(), ""))
                .put("expireDocumentType", Objects.toString(oldDocumentClass.getExpirationType(), "") + ";" + Objects.toString(expirationType, "on"))
                .put("docclassExpiretion", oldDayCountExpiration + " > " + dayCountExpiration)
                .put("docclassExpiretion2", oldEndDayExpiration + " > " + endDayExpiration)
                .put("docclassExpiretion3", oldPeriodExpiration + " > " + periodExpiration)
                .put("directoryName", oldDocumentClass.getDirectory().getId() + " > " + updateDocumentClassDto.getDirectoryId())
                .put("docclassComperssing", oldDocumentClass.isCompressing() + ";" + updateDocumentClassDto.isCompressing())
                .put("docclassEncoding", oldDocumentClass.isEncoding() + ";" + updateDocumentClassDto.isEncoding())
                .put("cipherAlgorithm", oldCipherAlgorithm + " > " + cipherAlgorithm)
                .put("keyLenght", oldKeyLength + " > " + keyLength)
                .put("docclassIndexing", oldDocumentClass.isIndexing() + ";" + updateDocumentClassDto.isIndexing())
                .put("logicalConnection", oldDocumentClass.getLogicalConnection() + " > " + updateDocumentClassDto.getLogicalConnection())
                .put("icon", oldDocumentClass.getIconName() + ";" + updateDocumentClassDto.getIconName())
                .put("iconColor", oldDocumentClass.getIconColor() + ";" + updateDocumentClassDto.getIconColor())
                .build();
    }

    @ExceptionHandler({IllegalArgumentException.class, ServiceException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public RestResult handleBadRequests(Exception e) {
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public RestResult handleUnauthorizedRequests(NotFullRightsException e) {
        log.info(e.getMessage());
        return new RestResult(false, e.getMessage());
    }

    @Autowired
    @ConstructorProperties({"documentClassService", "documentClassMapper", "exportService", "authorizationHelper", "messageHelper"})
    public DocumentClassController(final DocumentClassService documentClassService, final DocumentClassMapper documentClassMapper, final ExportService exportService, final AuthorizationHelper authorizationHelper, final MessageHelperBean messageHelper) {
        this.documentClassService = documentClassService;
        this.documentClassMapper = documentClassMapper;
        this.exportService = exportService;
        this.authorizationHelper = authorizationHelper;
        this.messageHelper = messageHelper;
    }

    /**
     * Element type built by getDocumentClasses: it carries the copied entity properties plus the
     * two translated strings. As a non-static inner class, each instance also holds a reference to
     * this controller.
     */
    private class TranslatedDocumentClass extends DocumentClass {
        private String nameTranslated;
        private String descriptionTranslated;
        
        public String getNameTranslated() {
            return nameTranslated;
        }

        public void setNameTranslated(final String nameTranslated) {
            this.nameTranslated = nameTranslated;
        }

        public String getDescriptionTranslated() {
            return descriptionTranslated;
        }

        public void setDescriptionTranslated(final String descriptionTranslated) {
            this.descriptionTranslated = descriptionTranslated;
        }
        
    }
}
