package com.talrarex.util.DocsMerger;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Joins the PDF files of the archive into one PDF, for printing.
 */
public final class DocsMerger {

    private static final Logger log = LoggerFactory.getLogger(DocsMerger.class);

    private DocsMerger() {
    }

    /**
     * Writes the PDF files among the files, in their order, as one PDF; other files are left out.
     */
    public static void merge(List<Long> fileIds, OutputStream out) throws IOException {
        FileService fileService = SpringContext.getBean(FileService.class);
        PDFMergerUtility merger = new PDFMergerUtility();
        for (Long fileId : fileIds) {
            Path content = fileService.getContent(fileId);
            if (content.getFileName().toString().toLowerCase().endsWith(".pdf")) {
                merger.addSource(content.toFile());
            } else {
                log.info("File {} is not a PDF and is not printed", fileId);
            }
        }
        merger.setDestinationStream(out);
        merger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
    }
}
