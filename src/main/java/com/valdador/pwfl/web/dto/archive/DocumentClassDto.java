/*
 * Carries the settings of a document class for the web layer. These cover names and descriptions
 * with translations, a size limit, expiration, the target directory, the indexing, encryption and
 * compression switches, a logical connection string and icon styling. Instances come from the
 * Lombok builder, and any field can be changed through its setter.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "name", "translatedName", "description", "translatedDescription", "maxFileSizeMb", "expirationType", "expiration", "directory", "indexing", "encoding", "cipherAlgorithm", "keyLength", "compressing", "logicalConnection", "iconName", "iconColor"})))
@Getter
@Builder
public class DocumentClassDto {

    @Setter
    private Long id;
    @Setter
    private String name;
    @Setter
    private String translatedName;
    @Setter
    private String description;
    @Setter
    private String translatedDescription;
    @Setter
    private Long maxFileSizeMb;
    @Setter
    private ExpirationTypeDto expirationType;
    @Setter
    private String expiration;
    // This field has no private modifier, so code in the same package can read or assign it
    // directly, besides using its getter and setter.
    @Setter
    DirectoryDto directory;
    // The three switches here are primitives and read false when unset.
    @Setter
    private boolean indexing;
    @Setter
    private boolean encoding;
    @Setter
    private CipherAlgorithmDto cipherAlgorithm;
    @Setter
    private Long keyLength;
    @Setter
    private boolean compressing;
    @Setter
    private String logicalConnection;
    @Setter
    private String iconName;
    @Setter
    private String iconColor;
}
