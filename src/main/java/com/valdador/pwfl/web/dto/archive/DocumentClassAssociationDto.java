/*
 * Describes a link from a parent document class to a child class: the index pairs that join them,
 * the indexes shown for a match, a separator string and a flag for empty values. Instances come
 * from the builder, the all-args constructor, or the empty constructor followed by setters.
 */
package com.valdador.pwfl.web.dto.archive;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "parentClassId", "parentClassName", "childClassId", "childClassName", "associatedIndexes", "displayedIndexes", "separator", "associateOnEmptyValues"})))
public class DocumentClassAssociationDto {

    @Setter
    private Long id;
    @Setter
    private Long parentClassId;
    @Setter
    private String parentClassName;
    @Setter
    private Long childClassId;
    @Setter
    private String childClassName;
    @Setter
    private List<AssociatedIndexesDto> associatedIndexes;
    @Setter
    private List<DisplayedIndexDto> displayedIndexes;
    @Setter
    private String separator;
    // This is a primitive, so it reads false unless it is set, whether the object was made by the
    // empty constructor or by a builder that never set it.
    @Setter
    private boolean associateOnEmptyValues;

    // Declaring the all-args constructor removes Java's implicit default constructor. This
    // explicit one lets frameworks create an empty instance and fill it through setters.
    public DocumentClassAssociationDto() {

    }
}
