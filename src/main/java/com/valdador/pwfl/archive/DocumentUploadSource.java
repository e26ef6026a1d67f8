package com.valdador.pwfl.archive;

import java.util.List;

/**
 * Where documents are added to a class; each stands for the rights levels under
 * system.archive.docclasses.{id}.release that allow it.
 */
public enum DocumentUploadSource {
    ALL("process", "archive"),
    PROCESS("process"),
    ARCHIVE("archive");

    private final List<String> releaseLevels;

    DocumentUploadSource(String... releaseLevels) {
        this.releaseLevels = List.of(releaseLevels);
    }

    public List<String> getReleaseLevels() {
        return releaseLevels;
    }
}
