package com.valdador.pwfl.administration.processField;

import java.util.List;

import lombok.Value;

/**
 * What saving a definition's process fields changed.
 */
@Value
public class DefaultProcessFieldsStatus {

    List<ProcessField> savedFields;
    List<ProcessField> updatedFields;
    List<ProcessField> deletedFields;
}
