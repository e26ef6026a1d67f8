/*
 * Stores image sizing for one table column: its number, the most images per row, and a width and
 * height that start at -1 until set, then are scaled by 20 and kept at least 20.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import lombok.Getter;
import lombok.Setter;

@Getter
public class ColumnGraphicProperties {
    
    private static final int CORRECTION = 20;
    @Setter
    private int columnNr;
    private int width;
    private int height;
    @Setter
    private int maxImageInRow;
    
    public ColumnGraphicProperties(int columnNr){
        this.columnNr = columnNr;
        width = -1;
        height = -1;
        maxImageInRow = 1;
    }

    /**
     * For example, 5 stores 100, while 0, negatives or a product that overflows store 20.
     */
    public void setWidth(int width) {
        width = width * CORRECTION;
        if (width < CORRECTION) {
            this.width = CORRECTION;
        } else {
            this.width = width;
        }
    }

    public void setHeight(int height) {
        height = height * CORRECTION;
        if (height < CORRECTION) {
            this.height = CORRECTION;
        } else {
            this.height = height;
        }
    }
}
