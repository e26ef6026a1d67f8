/*
 * Carries the fields of an update to a document class action: its name, source, type, value and
 * index mappings, tied to a document class by id. Lombok generates the accessors, a builder and a
 * package-private constructor whose parameter names are exposed through ConstructorProperties.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "name", "source", "invokeForNewVersion", "type", "value", "mappings", "documentClassId"})))
public class UpdateDocumentClassActionDto {

    private Long id;
    private String name;
    private ActionSourceDto source;
    private Boolean invokeForNewVersion;
    private ActionTypeDto type;
    private ActionValueDto value;
    private List<DocumentClassActionMappingDto> mappings;
    private Long documentClassId;

}
