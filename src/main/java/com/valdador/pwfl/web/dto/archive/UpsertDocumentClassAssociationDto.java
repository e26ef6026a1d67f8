/*
 * Describes a link between a parent and a child document class, with index lists, a separator and
 * an empty-values flag. It has a public all-args constructor and a no-args constructor, so it can
 * also be created empty and filled through setters.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "parentClassId", "childClassId", "associatedIndexes", "separator", "displayedIndexes", "associateOnEmptyValues"})))
public class UpsertDocumentClassAssociationDto {

    private Long id;
    private Long parentClassId;
    private Long childClassId;
    private List<AssociatedIndexesDto> associatedIndexes;
    private String separator;
    private List<DisplayedIndexDto> displayedIndexes;
    // Because this field is a primitive, it is false unless it is set.
    private boolean associateOnEmptyValues;

}
