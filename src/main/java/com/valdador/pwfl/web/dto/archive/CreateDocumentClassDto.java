/*
 * Request data for creating a document class. It holds a size limit in megabytes, an expiration
 * kind with its value, the target directory, and the indexing, encoding and compressing flags
 * together with cipherAlgorithm and keyLength.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.CipherAlgorithm;
import com.valdador.pwfl.archive.ExpirationType;

import lombok.Data;

@Data
public class CreateDocumentClassDto {

    private String name;
    private String description;
    private Long maxFileSizeMb;
    private ExpirationType expirationType;
    private String expiration;
    private Long directoryId;
    private boolean indexing;
    private boolean encoding;
    private CipherAlgorithm cipherAlgorithm;
    private Long keyLength;
    private boolean compressing;
    private String iconName;
    private String iconColor;
}
