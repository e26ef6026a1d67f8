/*
 * Spring message converter that streams a DownloadResource to the HTTP response as a file
 * attachment. It is registered for every media type, but supports accepts only DownloadResource
 * and its subtypes. Only writing is supported, because readInternal always throws
 * UnsupportedOperationException.
 */
package com.valdador.pwfl.web.support.io;

import com.google.common.net.PercentEscaper;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class DownloadResourceHttpMessageConverter
        extends AbstractHttpMessageConverter<DownloadResource> {
    public DownloadResourceHttpMessageConverter() {
        super(MediaType.ALL);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return DownloadResource.class.isAssignableFrom(clazz);
    }

    @Override
    protected void writeInternal(DownloadResource resource, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        // The content type comes from the file name's extension via the Activation framework map,
        // which falls back to application/octet-stream for unknown extensions.
        MimetypesFileTypeMap typeMap = new MimetypesFileTypeMap();
        String mimeType = typeMap.getContentType(resource.getFileName());
        // Letters, digits and "-_.*" stay as they are; every other character becomes UTF-8 percent
        // escapes, and spaces become %20, not plus. For example "my report.pdf" becomes
        // "my%20report.pdf". The same escaped name fills both the plain filename and the filename*
        // parameter.
        String fileName = new PercentEscaper("-_.*", false)
                .escape(resource.getFileName());
        HttpHeaders headers = outputMessage.getHeaders();
        headers.add("Content-Disposition", "attachment; filename=\"" + fileName + "\"; filename*=UTF-8''" + fileName);
        headers.add("Content-Length", String.valueOf(resource.getSize()));
        headers.add("Content-Type", mimeType);

        // The input stream is closed in finally even if copying fails, and closeQuietly swallows
        // close errors. Content-Length is taken from getSize, so it must match the bytes the
        // stream yields.
        InputStream in = resource.getInputStream();
        try {
            IOUtils.copy(in, outputMessage.getBody());
        } finally {
            IOUtils.closeQuietly(in);
        }
        outputMessage.getBody().flush();
    }

    @Override
    protected DownloadResource readInternal(Class<? extends DownloadResource> clazz, HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        throw new UnsupportedOperationException();
    }
}
