package com.talrarex.database.files;

import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.WfFileVersion;

import lombok.Getter;
import lombok.Setter;

/**
 * A found document with its owner and the current version of its file.
 */
@Getter
@Setter
public class ExtendedDocumentData extends DocumentData {

    private String owner;
    private WfFileVersion fileVersions;
}
