/*
 * Describes documents of one class reached through an association: the class id and name, a
 * document count, and the indexes to display.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.Data;

import java.util.List;

@Data
@Builder
public class AssociatedDocumentsDto {

    private Long documentClassId;

    private Long associationId;

    private String documentClassName;

    private Integer documentsCount;

    private List<DisplayedIndexDto> displayedIndexes;
}
