/*
 * Checks that the converter writes a DownloadResource as a file download: the headers come from
 * its name and length, and the body is copied from its stream.
 */
package com.valdador.pwfl.web.support.io;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.http.MockHttpOutputMessage;

class DownloadResourceHttpMessageConverterTest {

    @Test
    void sendsTheFileAsAnAttachmentUnderItsEscapedName() throws Exception {
        DownloadResourceHttpMessageConverter converter = new DownloadResourceHttpMessageConverter();
        MockHttpOutputMessage message = new MockHttpOutputMessage();
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);

        // The converter accepts a DownloadResource even when JSON is the requested media type.
        assertThat(converter.canWrite(DownloadResource.class, MediaType.APPLICATION_JSON)).isTrue();
        converter.write(new DownloadResource("my notes.txt", content.length, new ByteArrayInputStream(content)),
                MediaType.APPLICATION_PDF, message);

        // The space in "my notes.txt" appears as %20 in both the quoted filename and the UTF-8
        // filename* form.
        assertThat(message.getHeaders().getFirst("Content-Disposition"))
                .isEqualTo("attachment; filename=\"my%20notes.txt\"; filename*=UTF-8''my%20notes.txt");
        assertThat(message.getHeaders().get("Content-Type")).contains("text/plain");
        // "5" is the length argument, content.length, which counts the five bytes of "hello".
        assertThat(message.getHeaders().getFirst("Content-Length")).isEqualTo("5");
        assertThat(message.getBodyAsString()).isEqualTo("hello");
    }
}
