package com.valdador.pwfl.archive;

/**
 * Algorithms that the files of a document class can be encrypted with.
 */
public enum CipherAlgorithm {
    AES,
    BLOWFISH
}
