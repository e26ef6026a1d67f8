/*
 * A document class as it is read back, with both the stored and the translated name and
 * description, its order and its icon.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadDocumentClassDto {

    private Long id;
    private String name;
    private String translatedName;
    private String description;
    private String translatedDescription;
    private Long orderId;
    private String iconName;
    private String iconColor;
}
