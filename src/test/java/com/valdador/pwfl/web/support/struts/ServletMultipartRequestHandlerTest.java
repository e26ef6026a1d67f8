/*
 * Checks that the handler turns a multipart request that the container has already parsed into
 * Struts text and file elements. Text values come from the container's parameter map, with every
 * value and its order kept. A part with a file name becomes a FormFile that can be read but not
 * changed. The handler fills both its own element maps and the parameters of the
 * MultipartRequestWrapper that Struts hands it.
 */
package com.valdador.pwfl.web.support.struts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.upload.FormFile;
import org.apache.struts.upload.MultipartRequestWrapper;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockPart;

class ServletMultipartRequestHandlerTest {

    @Test
    void exposesTheContainersPartsAsStrutsTextAndFileElements() throws Exception {
        // the container's request: javax for Struts, jakarta for Spring, as the converter makes it
        HttpServletRequest request = mock(HttpServletRequest.class,
                withSettings().extraInterfaces(jakarta.servlet.http.HttpServletRequest.class));
        // The same mock seen through its jakarta interface, which is where the method, content
        // type, parameters and parts are stubbed.
        jakarta.servlet.http.HttpServletRequest containerRequest = (jakarta.servlet.http.HttpServletRequest) request;
        when(containerRequest.getMethod()).thenReturn("POST");
        when(containerRequest.getContentType()).thenReturn(MediaType.MULTIPART_FORM_DATA_VALUE);
        when(containerRequest.getParameterMap()).thenReturn(Map.of("title", new String[]{"Report", "Draft"}));
        MockPart file = new MockPart("attachment", "report.txt", "content".getBytes(StandardCharsets.UTF_8));
        file.getHeaders().setContentType(MediaType.TEXT_PLAIN);
        // This file part shares the name "title" with the text parameter: the text map keeps the
        // parameter values, while the combined map holds the file under that name.
        MockPart sameNameAsText = new MockPart("title", "title.txt", "title".getBytes(StandardCharsets.UTF_8));
        when(containerRequest.getParts()).thenReturn(List.of(file, sameNameAsText));
        MultipartRequestWrapper wrapper = new MultipartRequestWrapper(request);

        ServletMultipartRequestHandler handler = new ServletMultipartRequestHandler();
        handler.handleRequest(wrapper);

        assertThat(wrapper.getParameterValues("title")).containsExactly("Report", "Draft");
        assertThat((String[]) handler.getTextElements().get("title")).containsExactly("Report", "Draft");
        FormFile attachment = (FormFile) handler.getFileElements().get("attachment");
        assertThat(attachment.getFileName()).isEqualTo("report.txt");
        assertThat(attachment.getContentType()).isEqualTo("text/plain");
        // Seven is the byte count of "content" in UTF-8.
        assertThat(attachment.getFileSize()).isEqualTo(7);
        assertThat(attachment.getFileData()).asString(StandardCharsets.UTF_8).isEqualTo("content");
        // A FormFile made from a container part refuses its setters with
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> attachment.setFileName("other.txt"));
        assertThat(((FormFile) handler.getAllElements().get("title")).getFileName()).isEqualTo("title.txt");
    }
}
