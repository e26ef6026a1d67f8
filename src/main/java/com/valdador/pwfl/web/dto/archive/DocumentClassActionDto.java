/*
 * Holds one action set up on a document class: what triggers it, what it does and with what value,
 * how its fields are mapped, and which class owns it. It is built through the Lombok builder, and
 * any field can be changed later through its setter.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "name", "source", "invokeForNewVersion", "type", "value", "mappings", "documentClass"})))
@Getter
@Builder
public class DocumentClassActionDto {

    @Setter
    private Long id;
    @Setter
    private String name;
    @Setter
    private ActionSourceDto source;
    @Setter
    private Boolean invokeForNewVersion;
    @Setter
    private ActionTypeDto type;
    @Setter
    private ActionValueDto value;
    @Setter
    private List<DocumentClassActionMappingDto> mappings;
    @Setter
    private ReadDocumentClassDto documentClass;
}
