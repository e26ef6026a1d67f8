/*
 * The create fields plus logicalConnection; equality also compares the inherited fields.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class UpdateDocumentClassDto extends CreateDocumentClassDto {

    private String logicalConnection;
}
