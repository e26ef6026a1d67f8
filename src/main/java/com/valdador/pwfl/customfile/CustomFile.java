package com.valdador.pwfl.customfile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A file that the system keeps for its own use, with its contents in the data folder.
 */
@Getter
@AllArgsConstructor
public class CustomFile {

    private final Long id;
    private final String fileName;
    private final Path content;

    /**
     * Writes the contents anew.
     */
    public OutputStream openOutputStream() throws IOException {
        Files.createDirectories(content.getParent());
        return Files.newOutputStream(content);
    }
}
