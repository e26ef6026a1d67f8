/*
 * Adapts Spring's standard servlet multipart parsing to the Struts 1 upload contract.
 * handleRequest must run first: it parses the request, copies the parsed form fields into a Struts
 * MultipartRequestWrapper when one is passed, and fills three tables, one of text values, one of
 * files wrapped as Struts FormFile objects, and one merging both. rollback and finish both release
 * the parsed multipart through the resolver, using the request that handleRequest stored.
 */
package com.valdador.pwfl.web.support.struts;

import com.valdador.pwfl.util.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.function.BiFunction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestHandler;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

public class ServletMultipartRequestHandler implements MultipartRequestHandler {

    private final StandardServletMultipartResolver multipartResolver = new StandardServletMultipartResolver();
    private ActionServlet servlet;
    private ActionMapping mapping;
    private Hashtable fileElements;
    private Hashtable textElements;
    private Hashtable allElements;
    private MultipartHttpServletRequest multipartRequest;

    @Override
    public void handleRequest(final HttpServletRequest request) throws ServletException {
        // The resolver parses the underlying container request, not the Struts wrapper, so the
        // wrapper is peeled off first and the result is cast to the jakarta request type the
        // resolver takes.
        multipartRequest = multipartResolver.resolveMultipart((jakarta.servlet.http.HttpServletRequest) unwrapRequest(request));
        // When Struts passed its wrapper, every value of every parsed field is handed to
        // setParameter, so form fields read from the multipart body also reach the wrapper's
        // parameter lookups.
        if (request instanceof MultipartRequestWrapper wrapper) {
            multipartRequest.getParameterMap().forEach((name, values) -> {
                for (String value : values) {
                    wrapper.setParameter(name, value);
                }
            });
        }
        // Text entries keep the String[] arrays of the parameter map, so a field sent twice
        // appears once with two values.
        textElements = new Hashtable<>(multipartRequest.getParameterMap());
        // File entries are built from the file map, with adaptToFormFile turning each
        // MultipartFile into a read-only FormFile.
        fileElements = new Hashtable<>(Maps.mapValues(multipartRequest.getFileMap(), adaptToFormFile()));
        allElements = new Hashtable<>();
        // Files go in after text, so a name used by both a field and a file ends up mapped to the
        // file in allElements.
        allElements.putAll(textElements);
        allElements.putAll(fileElements);
    }

    /**
     * Returns the request held inside a MultipartRequestWrapper, or the request itself when it is
     * not wrapped.
     */
    private static HttpServletRequest unwrapRequest(final HttpServletRequest request) {
        if (request instanceof MultipartRequestWrapper wrapper) {
            return (HttpServletRequest) wrapper.getRequest();
        }

        return request;
    }

    /**
     * Must run after handleRequest, because it cleans up the parsed request that handleRequest
     * stored.
     */
    @Override
    public void rollback() {
        multipartResolver.cleanupMultipart(multipartRequest);
    }

    /**
     * Normal completion and rollback clean up in the same way.
     */
    @Override
    public void finish() {
        rollback();
    }

    @NonNull
    private static BiFunction<String, MultipartFile, FormFileAdapter> adaptToFormFile() {
        return (name, multipartFile) -> new ServletMultipartRequestHandler.FormFileAdapter(multipartFile);
    }

    public ActionServlet getServlet() {
        return this.servlet;
    }

    public void setServlet(final ActionServlet servlet) {
        this.servlet = servlet;
    }

    public ActionMapping getMapping() {
        return this.mapping;
    }

    public void setMapping(final ActionMapping mapping) {
        this.mapping = mapping;
    }

    public Hashtable getFileElements() {
        return this.fileElements;
    }

    public Hashtable getTextElements() {
        return this.textElements;
    }

    public Hashtable getAllElements() {
        return this.allElements;
    }

    @RequiredArgsConstructor
    private static class FormFileAdapter implements FormFile {
        /**
         * FormFile view over a Spring MultipartFile: the getters delegate to it and every setter
         * throws, so the upload cannot be altered through Struts.
         */
        final MultipartFile multipartFile;

        @Override
        public String getContentType() {
            return multipartFile.getContentType();
        }

        @Override
        public void setContentType(String contentType) {
            throw new UnsupportedOperationException("The setContentType() method is not supported.");
        }

        @Override
        public int getFileSize() {
            // The long size is narrowed to int, so a file larger than Integer.MAX_VALUE bytes does
            // not report its true size.
            return (int) multipartFile.getSize();
        }

        @Override
        public void setFileSize(int fileSize) {
            throw new UnsupportedOperationException("The setFileSize() method is not supported.");
        }

        @Override
        public String getFileName() {
            return multipartFile.getOriginalFilename();
        }

        @Override
        public void setFileName(String fileName) {
            throw new UnsupportedOperationException("The setFileName() method is not supported.");
        }

        @Override
        public byte[] getFileData() throws FileNotFoundException, IOException {
            return multipartFile.getBytes();
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException, IOException {
            return multipartFile.getInputStream();
        }

        @Override
        public void destroy() {
            // Intentionally blank as there is no resource
        }
    }
}
