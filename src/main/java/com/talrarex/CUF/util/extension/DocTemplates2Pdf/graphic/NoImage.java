/*
 * Maps file extensions to placeholder pictures bundled on the classpath under
 * DocTemplates2Pdf/images/, used when a file cannot be previewed. Unknown extensions get a generic
 * picture.
 */
package com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum NoImage {
    PDF("PDF","noImagePDF.png"),
    DOC("DOC","noImageDOC.png"),
    DOCX("DOCX","noImageDOCX.png"),
    XLS("XLS","noImageXLS.png"),
    PTT("PTT","noImagePTT.png");
    
    private static final Logger log = LoggerFactory.getLogger(NoImage.class);
    private static final String DIR_RES = "DocTemplates2Pdf/images/";
    private static final String DEFAULT_FILE = "noImage.png";
    
    private String fileExtension;
    private String fileName;
    
    private NoImage(String fileExtension,String fileName){
        this.fileExtension = fileExtension;
        this.fileName = fileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getFileName() {
        return fileName;
    }
    
    /**
     * Matches case-insensitively, so "pdf" picks PDF; an empty or unknown extension falls through
     * to noImage.png. getResourceAsStream returns null instead of throwing if the resource is
     * absent, and the caller closes the stream.
     */
    public static InputStream getInputStream(String extension){
       
        for(NoImage noImageFile : values()){
            if(noImageFile.getFileExtension().equalsIgnoreCase(extension)){
                log.info("file noImage:\t" + noImageFile.fileName );
                return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES + noImageFile.fileName);
            }
        }
        log.info("file noImage:\t" + DEFAULT_FILE );
        return NoImage.class.getClassLoader().getResourceAsStream(DIR_RES + DEFAULT_FILE);
    }
}
