package com.valdador.pwfl.web.dto.userdeactivation;

import com.valdador.pwfl.administration.user.deactivation.ExtraTransferParamDto;

import lombok.Data;

/**
 * Something else of the deactivated user, by id, that goes to the named user.
 */
@Data
public class ExtraTransferDto {

    private String id;
    private String value;

    public ExtraTransferParamDto toParamDto() {
        return new ExtraTransferParamDto(id, value);
    }
}
