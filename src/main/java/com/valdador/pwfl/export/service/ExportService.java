/*
 * Turns an export model into rows of text and writes them as CSV or as an XLSX workbook. The
 * export method builds a header row of column names, then one row per index up to the longest
 * column. Shorter columns are padded with null. The two writers only serialize those rows, turning
 * null into an empty field or an empty cell.
 */
package com.valdador.pwfl.export.service;

import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportModel;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.springframework.stereotype.Service;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTXstringWhitespace;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.SheetData;

/**
 * Writes an export model as a table: a row of column names, then a row for each value.
 */
@Service
public class ExportService {

    public void export(ExportModel model, ExportExtension extension, OutputStream out) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        rows.add(model.getColumns().stream().map(ExportColumn::getName).toList());
        // With no columns, or only empty ones, rowCount is 0 and only the header row is written.
        int rowCount = model.getColumns().stream().mapToInt(column -> column.getValues().size()).max().orElse(0);
        for (int i = 0; i < rowCount; i++) {
            // Effectively final copy of i for the lambda. For example, columns of 3 and 1 values
            // give 3 data rows, and rows 2 and 3 hold null for the shorter column.
            int row = i;
            rows.add(model.getColumns().stream()
                    .map(column -> row < column.getValues().size() ? column.getValues().get(row) : null).toList());
        }
        // Any other extension, including null, is written as XLSX.
        if (extension == ExportExtension.CSV) {
            writeCsv(rows, out);
        } else {
            writeXlsx(model.getTitle(), rows, out);
        }
    }

    private void writeCsv(List<List<String>> rows, OutputStream out) throws IOException {
        // The writer is flushed but not closed, so the caller's stream stays open and remains the
        // caller's to close.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (List<String> row : rows) {
            // Each non-null value is quoted with its inner quotes doubled, so a"b becomes "a""b".
            // Fields are joined by semicolons and rows end with CRLF.
            writer.write(row.stream()
                    .map(value -> value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"")
                    .collect(Collectors.joining(";")));
            writer.write("\r\n");
        }
        writer.flush();
    }

    private void writeXlsx(String title, List<List<String>> rows, OutputStream out) throws IOException {
        try {
            SpreadsheetMLPackage xlsx = SpreadsheetMLPackage.createPackage();
            // Sheet names hold at most 31 characters and none of []:*?/\
            String sheetName = title == null ? "Export" : title.replaceAll("[\\[\\]:*?/\\\\]", " ");
            // A single worksheet at a fixed part name with sheet id 1.
            WorksheetPart sheet = xlsx.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"),
                    sheetName.substring(0, Math.min(31, sheetName.length())), 1);
            SheetData sheetData = sheet.getContents().getSheetData();
            ObjectFactory factory = new ObjectFactory();
            for (List<String> values : rows) {
                Row row = factory.createRow();
                for (String value : values) {
                    Cell cell = factory.createCell();
                    // A null value still adds a cell, but one with no type or content, so later
                    // cells keep their column positions.
                    if (value != null) {
                        CTXstringWhitespace text = factory.createCTXstringWhitespace();
                        text.setValue(value);
                        CTRst inline = factory.createCTRst();
                        inline.setT(text);
                        // Every value is stored as an inline string, so numbers also appear as
                        // text in the sheet.
                        cell.setT(STCellType.INLINE_STR);
                        cell.setIs(inline);
                    }
                    row.getC().add(cell);
                }
                sheetData.getRow().add(row);
            }
            xlsx.save(out);
        } catch (Docx4JException | JAXBException e) {
            // Library exceptions are wrapped so that callers deal only with IOException.
            throw new IOException(e);
        }
    }
}
