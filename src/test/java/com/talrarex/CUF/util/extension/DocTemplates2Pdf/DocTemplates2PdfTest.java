/*
 * Exercises two document helpers against the test application's data folder and database. The
 * first test stores a PNG and a one-page PDF under the data folder's archive folder and registers
 * both as pm_file rows. GraphicUtils.addImageToR then turns each file id into a docx run holding
 * one inline drawing, which the inline helper unpacks for checking. The second test builds PDFs
 * page by page through the pdf helper and checks that PdfUtils.removeBlankPages trims only the
 * pages without content at the end.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf;

import static org.assertj.core.api.Assertions.assertThat;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicProperties;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.GraphicUtils;
import com.talrarex.CUF.util.extension.DocTemplates2Pdf.pdf.PdfUtils;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.config.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.text.PDFTextStripper;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.R;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class DocTemplates2PdfTest extends ApplicationTest {

    @Autowired
    private DataSource dataSource;

    @Test
    void putsArchiveImagesAndPdfPagesIntoADocxRunScaledToTheirColumn() throws Exception {
        Path folder = Files.createDirectories(Config.dataFolder().resolve("archive"));
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("photo.png").toFile());
        pdf(folder.resolve("scan.pdf").toFile(), "Scanned");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The path column holds the archive folder made under the data folder above, so the two
        // rows point at the files just written.
        jdbc.execute("insert into pm_file (id, name, description, path) values (1, 'photo.png', 'Photo', 'archive/'),"
                + " (2, 'scan.pdf', 'Scan', 'archive/')");
        WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
        ColumnGraphicProperties properties = new ColumnGraphicProperties(1);
        properties.setWidth(150);
        properties.setHeight(50);

        // Fitting the 400×200 picture into 150×50 is bound by the height, since 50/200 is less
        // than 150/400, so the expected extent is 100 by 50 and keeps the 2:1 ratio. OOXML counts
        // 12700 EMU per point, and 50 × 12700 gives the 635000 checked below.
        Inline photo = inline(GraphicUtils.addImageToR(docx, 4000, properties, 1L));
        // The drawing's description comes from the row's description column.
        assertThat(photo.getDocPr().getDescr()).isEqualTo("Photo");
        assertThat(photo.getExtent().getCx()).isEqualTo(2 * photo.getExtent().getCy());
        assertThat(photo.getExtent().getCy()).isEqualTo(635000);

        // A new PDPage defaults to portrait Letter size, so the drawing made from the scan is
        // expected to be taller than wide and is named after the file.
        Inline scan = inline(GraphicUtils.addImageToR(docx, 4000, new ColumnGraphicProperties(2), 2L));
        assertThat(scan.getDocPr().getName()).isEqualTo("scan.pdf");
        assertThat(scan.getExtent().getCx()).isLessThan(scan.getExtent().getCy());
        // File id 9 has no pm_file row, yet a run is still returned, with the drawing named after
        // the id.
        assertThat(inline(GraphicUtils.addImageToR(docx, 4000, new ColumnGraphicProperties(3), 9L)).getDocPr().getName())
                .isEqualTo("fileID: 9");
        // The image bytes are stored as a .png part of the package.
        assertThat(docx.getParts().getParts().keySet()).anyMatch(name -> name.getName().endsWith(".png"));
    }

    @Test
    void removesTheBlankPagesAtTheEndOfAPdf() throws Exception {
        File file = Files.createTempFile("report", ".pdf").toFile();
        // Pages are text, blank, text, blank, blank, so only the last two blank pages are at the
        // end.
        pdf(file, "First", "", "Third", "", "");

        PdfUtils.removeBlankPages(file.getPath());

        try (PDDocument document = PDDocument.load(file)) {
            // The blank second page lies between text pages and stays, so 3 of the 5 pages remain.
            assertThat(document.getNumberOfPages()).isEqualTo(3);
            assertThat(new PDFTextStripper().getText(document)).contains("First", "Third");
        }

        // a page that shows only an image is not blank
        pdf(file, "First", "", "");
        // Loaded from bytes, so the document no longer reads from the file it is then saved back
        // into.
        try (PDDocument document = PDDocument.load(Files.readAllBytes(file.toPath()))) {
            // Draws on the second page, leaving only the third page blank.
            try (PDPageContentStream content = new PDPageContentStream(document, document.getPage(1))) {
                content.drawImage(LosslessFactory.createFromImage(document, new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)), 50, 50);
            }
            document.save(file);
        }
        PdfUtils.removeBlankPages(file.getPath());
        try (PDDocument document = PDDocument.load(file)) {
            // The image page counts as content, so the text page and the image page remain.
            assertThat(document.getNumberOfPages()).isEqualTo(2);
        }
    }

    /**
     * Expects the run's first content item to be a Drawing whose first anchor or inline is an
     * Inline; any other layout fails with a ClassCastException.
     */
    private static Inline inline(R run) {
        return (Inline) ((Drawing) run.getContent().get(0)).getAnchorOrInline().get(0);
    }

    /**
     * A PDF with a page for each text, blank for an empty one.
     */
    private static void pdf(File file, String... texts) throws Exception {
        // Each text is drawn in 12-point Helvetica near the top left of its page; an empty text
        // adds a page with no content stream at all.
        try (PDDocument document = new PDDocument()) {
            for (String text : texts) {
                PDPage page = new PDPage();
                document.addPage(page);
                if (!text.isEmpty()) {
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA, 12);
                        content.newLineAtOffset(50, 700);
                        content.showText(text);
                        content.endText();
                    }
                }
            }
            document.save(file);
        }
    }
}
