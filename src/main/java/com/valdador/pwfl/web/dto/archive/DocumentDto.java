/*
 * Turns archive or workflow document records into one web shape that holds identifiers plus a list
 * of typed index entries. Three static factories feed it. One uses an extended archive record
 * matched against class index definitions. One uses a workflow document whose index list is taken
 * as is. One uses a linked document matched against link index definitions. Both matching paths
 * parse each raw value by its index type, turn dates into formatted strings, and split
 * newline-separated definition values into combo choices.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.WfDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Setter
@Getter
public class DocumentDto {

    private Long documentId;
    private Long fileId;
    private Long documentClassId;
    /**
     * This starts as an empty list, so an instance made with the constructor has no null index
     * list.
     */
    private List<IndexInfo> indexes = new ArrayList<>();
    /**
     * None of the three factories sets this; it stays null until the setter is called.
     */
    private Integer associatedDocumentsCount;

    /**
     * Every index id in doc needs a matching definition, because the lookup result is used without
     * a null check.
     */
    public static DocumentDto fromDocumentClass(ExtendedDocumentData doc, Set<DocumentClassIndex> indexDefinitions) {
        DocumentDto dto = new DocumentDto();
        dto.setDocumentId(doc.getLDocumentId());
        dto.setFileId(doc.getLFileId());
        dto.setDocumentClassId(doc.getLDocClassId());
        dto.setIndexes(buildIndexes(doc.getAlIndecies(), indexDefinitions));
        return dto;
    }

    private static List<IndexInfo> buildIndexes(List<IndexData> indexes, Set<DocumentClassIndex> indexesDefinition) {
        List<IndexInfo> idxs = new ArrayList<>();
        for (IndexData index : indexes) {
            DocumentClassIndex definition = getDocClassIndexDefinition(index.getId(), indexesDefinition);
            IndexType type = definition.getType();
            List<String> comboValues = null;
            // The combo list stays null when the definition has no values. Otherwise "A\nB" splits
            // into [A, B], and Stream.toList gives an unmodifiable list.
            if (definition.getValues() != null) {
                comboValues = Arrays.stream(definition.getValues().split("\n")).toList();
            }
            // The raw value is first parsed by the definition's type, then passed to resolveValue
            // so dates become strings.
            IndexInfo idx = new IndexInfo(index.getId(), definition.getName(), resolveValue(type.parse(index.getValue()), type), type, comboValues);
            idxs.add(idx);
        }
        return idxs;
    }

    public static DocumentDto fromDocument(WfDocument document) {
        DocumentDto dto = new DocumentDto();
        dto.setDocumentId(document.getId());
        dto.setFileId(document.getFile().getId());
        dto.setDocumentClassId(document.getDocumentClassId());
        // The document's own index list is assigned directly, with no parsing or lookup of
        // definitions.
        dto.setIndexes(document.getIndexes());
        return dto;
    }

    /**
     * This does a linear scan and returns the first definition whose id equals indexId, or null
     * when none matches.
     */
    private static DocumentClassIndex getDocClassIndexDefinition(Long indexId, Set<DocumentClassIndex> indexesDefinition) {
        for (DocumentClassIndex index : indexesDefinition) {
            if (index.getId().equals(indexId)) {
                return index;
            }
        }
        return null;
    }

    public static DocumentDto fromLink(DocumentData doc, List<LinkIndex> indexDefinitions) {
        DocumentDto dto = new DocumentDto();
        dto.setDocumentId(doc.getLDocumentId());
        dto.setFileId(doc.getLFileId());
        dto.setDocumentClassId(doc.getLDocClassId());
        dto.setIndexes(buildLinkIndexes(doc.getAlIndecies(), indexDefinitions));
        return dto;
    }

    private static List<IndexInfo> buildLinkIndexes(List<IndexData> indexes, List<LinkIndex> indexDefinitions) {
        List<IndexInfo> idxs = new ArrayList<>();
        for (IndexData index : indexes) {
            Optional<LinkIndex> indexDefinition = getLinkIndexDefinition(index.getId(), indexDefinitions);
            // Unlike the class path, an index with no matching link definition is dropped from the
            // result.
            if (indexDefinition.isPresent()) {
                // A link definition stores its type in raw form, so IndexType.getType turns it
                // into the enum before parsing.
                IndexType type = IndexType.getType(indexDefinition.get().getType());
                List<String> comboValues = null;
                if (indexDefinition.get().getValues() != null) {
                    comboValues = Arrays.stream(indexDefinition.get().getValues().split("\n")).toList();
                }
                IndexInfo idx = new IndexInfo(index.getId(), indexDefinition.get().getName(), resolveValue(type.parse(index.getValue()), type), type, comboValues);
                idxs.add(idx);
            }
        }
        return idxs;
    }

    private static Optional<LinkIndex> getLinkIndexDefinition(Long indexId, List<LinkIndex> indexDefinitions) {
        return indexDefinitions.stream()
                .filter(linkIndex -> linkIndex.getId().equals(indexId))
                .findFirst();
    }

    /**
     * A DATE value that parsed to a LocalDate becomes a "yyyy-MM-dd" string, with zero-padded
     * month and day. Any other type, or a value of a different class, is returned unchanged.
     */
    private static Object resolveValue(Object value, IndexType type) {
        if (type == IndexType.DATE && value instanceof LocalDate date) {
            return date.toString("yyyy-MM-dd");
        }

        // A DATETIME value uses a 24-hour clock with seconds, with a space between the date and
        // the time.
        if (type == IndexType.DATETIME && value instanceof LocalDateTime date) {
            return date.toString("yyyy-MM-dd HH:mm:ss");
        }

        return value;
    }
}
