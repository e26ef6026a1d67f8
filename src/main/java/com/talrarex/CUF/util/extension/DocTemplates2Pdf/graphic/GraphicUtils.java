/*
 * Turns an archived file into an inline picture run for a docx4j Word package. addImageToR fits
 * the requested size to the column, then addDocPrev loads the file by ID through the archive file
 * service. For a PDF it first renders the first page to a temporary PNG through convertPDF2Image.
 * If reading fails, addDocPrev uses a bundled NoImage placeholder instead. The picture is then
 * sized in twips, converted to EMU and wrapped in a Drawing inside a new run.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import com.google.common.io.ByteStreams;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.util.ServiceFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.docx4j.UnitsOfMeasurement;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphicUtils {
    private static final Logger log = LoggerFactory.getLogger(GraphicUtils.class);
    
    /**
     * colWidth and the width and height in graphicProperties are compared in the same unit as the
     * twip values used in addDocPrev.
     */
    public static R addImageToR(WordprocessingMLPackage template, int colWidth, ColumnGraphicProperties graphicProperties, Long fileID) throws IOException, Exception{
        Integer widthImage = graphicProperties.getWidth();
        Integer heightImage = graphicProperties.getHeight();
        // Keeps the picture 200 units narrower than the column; for example, colWidth 5000 gives
        // maxW 4800, so a requested width of 6000 is cut to 4800.
        int maxW = colWidth - 200;
        R r;
        // An explicit size is used only when both dimensions are non-negative; a negative width or
        // height means only the column limit applies.
        if(widthImage >= 0 && heightImage >= 0){
            if(widthImage > maxW){
                widthImage = maxW;
            }
            r = addDocPrev(fileID, widthImage, heightImage, template);
        } else {
            // Passing a null height makes addDocPrev take its width-only branch.
            r = addDocPrev(fileID, maxW, null, template);
        }
        return r;
    }
    
    private static R addDocPrev(Long fileID, Integer width, Integer height, WordprocessingMLPackage template) throws IOException, Exception{
        FileService fileService = ServiceFactory.getFileService();
        WfFile wfFile = fileService.getFile(fileID);
        String extension = "";
        String fileName = "fileID: " + fileID;
        String descriptionFile ="No file in archvie with file id\t" + "+" + fileID;
        // When no archive record exists, the extension stays empty and wfFile.getFullPath below
        // fails, so the catch block ends up using the default placeholder.
        if (wfFile == null){
            log.info("No file in archive with fileID:\t" + fileID);
        } else {
            descriptionFile = wfFile.getDescription();
            fileName = wfFile.getFileName();
            extension = FilenameUtils.getExtension(wfFile.getFileName()); 
        }
        BinaryPartAbstractImage imagePart = null;
        try{
            File image = new File(wfFile.getFullPath());
            if(extension.equalsIgnoreCase("PDF")){
                // The rendered PNG is a temporary file, so it is deleted as soon as its bytes are
                // read.
                image = convertPDF2Image(image);
            }
            byte[] fileContent = Files.readAllBytes(image.toPath());
            if(extension.equalsIgnoreCase("PDF")){
                image.delete();
            }
            imagePart = BinaryPartAbstractImage.createImagePart(template, fileContent);
        } catch (Exception e) {
            log.info("No image preview form :\t" + fileName, e);
            try (InputStream imageStream = NoImage.getInputStream(extension)) {
                imagePart = BinaryPartAbstractImage.createImagePart(template, ByteStreams.toByteArray(imageStream));
            }
        }
        

        Inline inline = null;
        int imageWidth = imagePart.getImageInfo().getSize().getWidthPx();
        int imageTwipWidth = UnitsOfMeasurement.pxToTwip(imageWidth);
        // Never enlarges beyond the picture's natural width; for example, a requested 4800 against
        // a 3000-twip-wide picture becomes 3000.
        if(width > imageTwipWidth){
            width = imageTwipWidth;
        }

        if(height != null && height >= 0){
            int imageHeight = imagePart.getImageInfo().getSize().getHeightPx();
            int imageTwipHeight = UnitsOfMeasurement.pxToTwip(imageHeight);
            // Keeps the aspect ratio: a 3000×1500 picture gives ratio 0.5, so width 2000 yields
            // height 1000; with a height limit of 800, height becomes 800 and width 800/0.5 =
            // 1600.
            double ratio = ((double)imageTwipHeight) / imageTwipWidth;
            double tempTwipH = ratio * width;
            double tempTwipW = width;
            if(tempTwipH > height){
                tempTwipH = height;
                tempTwipW = tempTwipH / ratio;
            }
            long w = UnitsOfMeasurement.twipToEMU(tempTwipW);
            long h = UnitsOfMeasurement.twipToEMU(tempTwipH);
            inline = imagePart.createImageInline(fileName, descriptionFile, 1, 2, w, h, false);
        } else {
            // The width-only overload leaves the height to docx4j; a negative width falls back to
            // 20.
            inline = imagePart.createImageInline(fileName, descriptionFile, 1, 2, width != null && width >= 0 ? width : 20, false);
        }
        
        org.docx4j.wml.ObjectFactory factory = org.docx4j.jaxb.Context.getWmlObjectFactory();
        // The inline must sit inside a Drawing within a run before it can be added to a paragraph
        // by the caller.
        org.docx4j.wml.R r = factory.createR();
        org.docx4j.wml.Drawing drawing = factory.createDrawing();
        r.getContent().add(drawing);
        drawing.getAnchorOrInline().add(inline);
        return r;
    }
    
    private static File convertPDF2Image(File pdf) throws IOException{
        ByteBuffer buf;
        // Maps the whole file read-only so PDFFile can parse it from a buffer; the channel is
        // closed once the mapping is taken.
        try (RandomAccessFile raf = new RandomAccessFile(pdf, "r"); FileChannel channel = raf.getChannel()) {
            buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        PDFFile pdffile = new PDFFile(buf);

        // draw the first page to an image
        PDFPage page = pdffile.getPage(0);

        //get the width and height for the doc at the default zoom 
        int width = (int) page.getBBox().getWidth();
        int height = (int) page.getBBox().getHeight();

        //generate the image
        Rectangle rect = new Rectangle(0, 0, width, height);
        int rotation = page.getRotation();
        Rectangle rotatedRect = rect;
        // For pages rotated by 90 or 270 degrees, the clip rectangle's width and height are
        // swapped while the output image keeps the unrotated size.
        if (rotation == 90 || rotation == 270) {
            rotatedRect = new Rectangle(0, 0, rect.height, rect.width);
            
        }

        BufferedImage img = (BufferedImage) page.getImage(rect.width, rect.height, rotatedRect, null, true, true);
        String tmpDir = Environment.get("java.io.tmpdir");
        // The timestamp suffix keeps repeated conversions of the same file name from colliding in
        // the temp directory; the caller deletes the result.
        File imagePdfFile = new File(tmpDir, pdf.getName() + "_" + new Date().getTime() + ".png");
        ImageIO.write(img, "png", imagePdfFile);
        return imagePdfFile;
    }
}
