package com.valdador.pwfl.administration.archive;

/**
 * Rights on the documents of a class, below system.archive.docclasses.{id}.
 */
public enum DocumentClassRightType {
    READ("read"),
    DELETE("delete"),
    PRINTING("print");

    private final String subPath;

    DocumentClassRightType(String subPath) {
        this.subPath = subPath;
    }

    public String getSubPath() {
        return subPath;
    }
}
