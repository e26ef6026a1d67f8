/*
 * Converts document classes between the entity and the web DTOs in both directions. Reads produce
 * either a short ReadDocumentClassDto or a full DocumentClassDto, and each fetches the translated
 * name and description from documentClassService by class id. Writes go through fill, which
 * resolves the directory and copies the DTO's fields. Create starts from a new entity, while
 * update first loads the stored class and sets its logical connection, which fill leaves alone.
 * Cipher algorithm and expiration type are stored as strings and turned back into enums on the way
 * out.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.ExpirationType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.dto.archive.CipherAlgorithmDto;
import com.valdador.pwfl.web.dto.archive.CreateDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.DirectoryDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassDto;
import com.valdador.pwfl.web.dto.archive.ExpirationTypeDto;
import com.valdador.pwfl.web.dto.archive.ReadDocumentClassDto;
import com.valdador.pwfl.web.dto.archive.UpdateDocumentClassDto;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Document classes and their DTOs. Sizes are kept in kilobytes and shown in megabytes.
 */
@Component
@RequiredArgsConstructor
public class DocumentClassMapper {

    private final DocumentClassService documentClassService;
    private final ArchiveStorageService archiveStorageService;
    private final MessageHelperBean messageHelper;

    /**
     * Each call makes two translation lookups, one for the name and one for the description, both
     * keyed by the class id.
     */
    public ReadDocumentClassDto toReadDocumentClassDto(DocumentClass documentClass) {
        return ReadDocumentClassDto.builder()
                .id(documentClass.getId())
                .name(documentClass.getName())
                .translatedName(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME))
                .description(documentClass.getDescription())
                .translatedDescription(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION))
                .orderId(documentClass.getOrderId())
                .iconName(documentClass.getIconName())
                .iconColor(documentClass.getIconColor())
                .build();
    }

    /**
     * The size uses integer division, so a stored 1536 KB shows as 1 MB and anything under 1024 KB
     * shows as 0. The cipher text is read back with Enum.valueOf, which expects the constant name
     * that fill stores and throws IllegalArgumentException for any other non-blank text; blank or
     * null gives a null algorithm.
     */
    public DocumentClassDto toDocumentClassDto(DocumentClass documentClass) {
        // A null result from fromValue leaves the DTO's expiration type null instead of failing.
        ExpirationType expirationType = ExpirationType.fromValue(documentClass.getExpirationType());
        Directory directory = documentClass.getDirectory();
        return DocumentClassDto.builder()
                .id(documentClass.getId())
                .name(documentClass.getName())
                .translatedName(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME))
                .description(documentClass.getDescription())
                .translatedDescription(documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.DESCRIPTION))
                .maxFileSizeMb(documentClass.getMaxFileSize() == null ? null : documentClass.getMaxFileSize() / 1024)
                .expirationType(expirationType == null ? null : ExpirationTypeDto.from(expirationType))
                .expiration(documentClass.getExpiration())
                .directory(directory == null ? null : new DirectoryDto(directory.getId(), directory.getDirectoryName()))
                .indexing(documentClass.isIndexing())
                .encoding(documentClass.isEncoding())
                .cipherAlgorithm(StringUtils.isBlank(documentClass.getCipherAlgorithm()) ? null
                        : CipherAlgorithmDto.from(CipherAlgorithm.valueOf(documentClass.getCipherAlgorithm())))
                .keyLength(documentClass.getKeyLength())
                .compressing(documentClass.isCompressing())
                .logicalConnection(documentClass.getLogicalConnection())
                .iconName(documentClass.getIconName())
                .iconColor(documentClass.getIconColor())
                .build();
    }

    /**
     * Unlike the update path, this path sets no logical connection.
     */
    public DocumentClass toEntity(CreateDocumentClassDto dto) {
        return fill(new DocumentClass(), dto);
    }

    /**
     * The stored class with the DTO's values.
     *
     * @throws IllegalArgumentException for an unknown class or directory
     */
    public DocumentClass toEntity(UpdateDocumentClassDto dto, Long documentClassId) {
        // The stored class is loaded first so that what the DTO doesn't carry, such as the id, is
        // kept; the error message is localized and takes the id.
        DocumentClass documentClass = documentClassService.get(documentClassId);
        if (documentClass == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", documentClassId));
        }
        // fill receives the update DTO as a CreateDocumentClassDto and never touches the logical
        // connection, so it is set here.
        documentClass.setLogicalConnection(dto.getLogicalConnection());
        return fill(documentClass, dto);
    }

    private DocumentClass fill(DocumentClass documentClass, CreateDocumentClassDto dto) {
        // The directory is resolved before any field is copied, so a failed lookup leaves name,
        // size and flags unchanged.
        Directory directory = archiveStorageService.getDirectory(dto.getDirectoryId());
        if (directory == null) {
            throw new IllegalArgumentException(messageHelper.getMessage("Nie_znaleziono_katalogu", dto.getDirectoryId()));
        }
        documentClass.setName(dto.getName());
        documentClass.setDescription(dto.getDescription());
        // Megabytes become kilobytes here, e.g. 5 is stored as 5120; null stays null.
        documentClass.setMaxFileSize(dto.getMaxFileSizeMb() == null ? null : dto.getMaxFileSizeMb() * 1024);
        // The type and the amount are both needed: if either is null, an empty string is stored as
        // the type, while the expiration value is still copied as given.
        documentClass.setExpirationType(dto.getExpirationType() == null || dto.getExpiration() == null ? ""
                : dto.getExpirationType().getValue());
        documentClass.setExpiration(dto.getExpiration());
        documentClass.setDirectory(directory);
        documentClass.setIndexing(dto.isIndexing());
        documentClass.setEncoding(dto.isEncoding());
        documentClass.setCipherAlgorithm(dto.getCipherAlgorithm() == null ? null : dto.getCipherAlgorithm().name());
        // A null key length is stored as 0.
        documentClass.setKeyLength(dto.getKeyLength() == null ? 0L : dto.getKeyLength());
        documentClass.setCompressing(dto.isCompressing());
        documentClass.setIconName(dto.getIconName());
        documentClass.setIconColor(dto.getIconColor());
        return documentClass;
    }
}
