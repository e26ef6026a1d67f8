package com.valdador.pwfl.form.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as forms show one.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserDto {

    private String userName;
    private String fullName;
}
