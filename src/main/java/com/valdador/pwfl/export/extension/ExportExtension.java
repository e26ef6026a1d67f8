/*
 * The two export formats, each holding its file extension as lowercase text without a dot.
 */
package com.valdador.pwfl.export.extension;

/**
 * The file formats of exports.
 */
public enum ExportExtension {
    CSV("csv"),
    XLSX("xlsx");

    private final String extension;

    ExportExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
