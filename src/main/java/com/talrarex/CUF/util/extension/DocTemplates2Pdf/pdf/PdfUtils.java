package com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.text.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfUtils {
    private static final Logger log = LoggerFactory.getLogger(PdfUtils.class);
    /**
     * Removes trailing blank pages and overwrites the file in place. Errors are only logged.
     */
    public static void removeBlankPages(String sFilePathPdf) {

        File input = new File(sFilePathPdf);

        try (PDDocument doc = PDDocument.load(input)) {

            PDPageTree list = doc.getDocumentCatalog().getPages();

            // walk from the last page back, stopping at the first non-blank page
            for (int i = list.getCount(); i > 0; i--) {
                PDFTextStripper reader = new PDFTextStripper();
                // The stripper's page numbers start at 1, while the page tree uses i - 1.
                reader.setStartPage(i);
                reader.setEndPage(i);
                
                PDPage pdPage = list.get(i - 1);
                // image names are taken from the page's own resources
                Iterable<COSName> pageImages = Optional.ofNullable(pdPage
                        .getResources()).map(PDResources::getXObjectNames).orElse(null);
                PDFStreamParser parser = new PDFStreamParser(pdPage);
                parser.parse();
                List<Object> tokens = parser.getTokens();
                Boolean isImageOnPage = false;
                if(pageImages != null) {
                   for (COSName key : pageImages) {
                       // A page counts as having an image if its content stream names one of its
                       // images.
                       if(tokens.contains(key)){
                           isImageOnPage=true;
                           break;
                       }
                   }
                }
                // Whitespace is stripped, so a page holding only spaces or line breaks counts as
                // blank.
                String pageText = reader.getText(doc).replaceAll("\\s+", "");

                if (pageText.length() == 0 && !isImageOnPage) {
                    // Working backwards means removing the last page leaves the indices of earlier
                    // pages unchanged.
                    doc.removePage(list.get(i - 1));
                } else {
                    break;
                }
            }
            doc.save(sFilePathPdf);
            log.info("Deleting blank pages completed");

        } catch (Exception e) {
            log.info("ERROR - problem while deleting blank pages from a PDF file");
        }
    }
}
