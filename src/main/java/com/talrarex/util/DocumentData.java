package com.talrarex.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A document found in the archive, with its index values.
 */
@Getter
@Setter
public class DocumentData {

    private Long lDocumentId;
    private Long lFileId;
    private Long lDocClassId;
    private String docClassViewName;
    /**
     * When the document was added to the archive, as yyyy-MM-dd HH:mm:ss.
     */
    private String sDocumentDate;
    private List<IndexData> alIndecies = new ArrayList<>();
}
