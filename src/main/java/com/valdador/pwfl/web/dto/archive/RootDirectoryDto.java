/*
 * Wraps a Directory's id and name for display, escaping the name for HTML when it is converted
 * from the entity.
 */
package com.valdador.pwfl.web.dto.archive;

import com.valdador.pwfl.archive.Directory;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang.StringEscapeUtils;

@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "directoryName"})))
public class RootDirectoryDto {

    private Long id;
    private String directoryName;

    public static RootDirectoryDto fromEntity(Directory directory) {
        // A missing directory maps to null instead of an empty DTO, so callers must check the
        // result.
        if (directory == null) {
            return null;
        }
        return RootDirectoryDto.builder()
                .id(directory.getId())
                .directoryName(StringEscapeUtils.escapeHtml(directory.getDirectoryName()))
                .build();
    }
}
