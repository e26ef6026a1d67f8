package com.valdador.pwfl.web.support.io;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file that a controller answers with, to be downloaded under its name.
 */
@Getter
@AllArgsConstructor
public class DownloadResource {

    private String fileName;
    private long size;
    private InputStream inputStream;
}
