package com.valdador.pwfl.form.dto.user;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as forms show one.
 */
@Data
@NoArgsConstructor
public class UserDto {

    private String userName;
    private String fullName;
}
