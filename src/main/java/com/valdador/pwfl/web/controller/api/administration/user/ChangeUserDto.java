/*
 * Record that carries the fields for changing a user, replacing each null text field with an empty
 * string so later code never sees null for those six values.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import java.util.Optional;

record ChangeUserDto(Long domainId, String username, String firstName, String lastName, String email, String number,
                     String password, boolean deletePassword, boolean onlySsoLogin, boolean anonymous) {
    /**
     * The domain id and the three booleans are left as given; a JSON body that omits the booleans
     * still yields false for each of them.
     */
    ChangeUserDto {
        username = Optional.ofNullable(username).orElse("");
        firstName = Optional.ofNullable(firstName).orElse("");
        lastName = Optional.ofNullable(lastName).orElse("");
        email = Optional.ofNullable(email).orElse("");
        number = Optional.ofNullable(number).orElse("");
        password = Optional.ofNullable(password).orElse("");
    }
}
