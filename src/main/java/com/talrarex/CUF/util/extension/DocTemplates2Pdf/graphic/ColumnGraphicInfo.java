/*
 * Holds per-column image settings keyed by column number, plus a graphicColumn flag; adding
 * properties for a column already present replaces them, and looking up an absent column returns
 * null.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ColumnGraphicInfo {
    private Boolean graphicColumn = false;
    private Map<Integer,ColumnGraphicProperties> columnsGraphicProperties = new HashMap<Integer,ColumnGraphicProperties>();
    

    
    public void addGraphicProperties(ColumnGraphicProperties graphicProperties){
        columnsGraphicProperties.put(graphicProperties.getColumnNr(), graphicProperties);
    }
    
    public ColumnGraphicProperties getGraphicProperties(int number){
        return columnsGraphicProperties.get(number);
    }
}
