package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import lombok.Generated;

public class ColumnGraphicProperties {
    
    private static final int CORRECTION = 20;
    private int columnNr;
    private int width;
    private int height;
    private int maxImageInRow;
    
    public ColumnGraphicProperties(int columnNr){
        this.columnNr = columnNr;
        width = -1;
        height = -1;
        maxImageInRow = 1;
    }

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

    @Generated
    @java.lang.SuppressWarnings("all")
    public int getColumnNr() {
        return this.columnNr;
    }

    @Generated
    @java.lang.SuppressWarnings("all")
    public int getWidth() {
        return this.width;
    }

    @Generated
    @java.lang.SuppressWarnings("all")
    public int getHeight() {
        return this.height;
    }

    @Generated
    @java.lang.SuppressWarnings("all")
    public int getMaxImageInRow() {
        return this.maxImageInRow;
    }

    @Generated
    @java.lang.SuppressWarnings("all")
    public void setColumnNr(final int columnNr) {
        this.columnNr = columnNr;
    }

    @Generated
    @java.lang.SuppressWarnings("all")
    public void setMaxImageInRow(final int maxImageInRow) {
        this.maxImageInRow = maxImageInRow;
    }
}
