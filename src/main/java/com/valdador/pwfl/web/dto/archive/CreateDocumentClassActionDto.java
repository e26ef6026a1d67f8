/*
 * Holds the settings for a new document-class action: name, source, type, value, a new-version
 * flag and field mappings, set through its builder.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Getter;

import java.util.List;

@Getter
@Builder
public class CreateDocumentClassActionDto {

    private String name;

    private ActionSourceDto source;

    private Boolean invokeForNewVersion;

    private ActionTypeDto type;

    private ActionValueDto value;

    private List<DocumentClassActionMappingDto> mappings;
}
