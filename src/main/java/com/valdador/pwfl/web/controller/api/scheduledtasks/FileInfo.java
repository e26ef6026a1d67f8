package com.valdador.pwfl.web.controller.api.scheduledtasks;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file parameter's value as sent: the stored file it replaces, if any, its name and its contents.
 */
@Getter
@AllArgsConstructor
public class FileInfo {

    private final Long fileId;
    private final String fileName;
    private final byte[] content;
    private final boolean uploaded;
}
