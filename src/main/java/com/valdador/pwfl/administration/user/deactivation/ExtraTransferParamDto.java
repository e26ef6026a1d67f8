/*
 * A string id and value pair, listed as DeactivationParamDto's extra transfers.
 */
package com.valdador.pwfl.administration.user.deactivation;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExtraTransferParamDto {

    private String id;
    private String value;
}
