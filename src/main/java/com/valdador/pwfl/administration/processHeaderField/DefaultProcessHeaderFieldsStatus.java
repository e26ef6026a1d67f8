package com.valdador.pwfl.administration.processHeaderField;

import java.util.List;

import lombok.Value;

/**
 * What saving a definition's process header fields changed.
 */
@Value
public class DefaultProcessHeaderFieldsStatus {

    List<ProcessHeaderField> savedFields;
    List<ProcessHeaderField> updatedFields;
    List<ProcessHeaderField> deletedFields;
}
