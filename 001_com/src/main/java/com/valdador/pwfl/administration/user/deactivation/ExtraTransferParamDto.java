package com.valdador.pwfl.administration.user.deactivation;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExtraTransferParamDto {

    private String id;
    private String value;
}
