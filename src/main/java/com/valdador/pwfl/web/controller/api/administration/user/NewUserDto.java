/*
 * Record for creating a user that validates and normalises its input when it is constructed. A
 * null username or a null or empty group list throws ServiceException at once. The other text
 * fields become empty strings when null. Both id lists are copied, so later changes to the
 * caller's lists do not reach the record.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import static com.valdador.pwfl.i18n.MessageHelper.getMessage;

import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

record NewUserDto(Long domainId, String username, String firstName, String lastName,
                  String email, String number, String password,
                  List<Long> groupIds, List<Long> positionIds,
                  boolean waitingForPasswordAssign, String language, boolean onlySsoLogin, boolean anonymous) {

    NewUserDto {
        // Only null is rejected here; an empty username string passes this check.
        username = Optional.ofNullable(username).orElseThrow(() ->
                new ServiceException(getMessage("Nazwa_uzytkownika_nie_moze_byc_pusta")));
        firstName = Optional.ofNullable(firstName).orElse("");
        lastName = Optional.ofNullable(lastName).orElse("");
        email = Optional.ofNullable(email).orElse("");
        number = Optional.ofNullable(number).orElse("");
        password = Optional.ofNullable(password).orElse("");
        language = Optional.ofNullable(language).orElse("");
        // a new user must belong to at least one group
        if (groupIds == null || groupIds.isEmpty()) {
            throw new ServiceException(getMessage("user.detachlastgroup"));
        }
        // List.copyOf gives an unmodifiable copy and throws NullPointerException if any id in the
        // list is null.
        groupIds = List.copyOf(groupIds);
        // A null position list becomes a new mutable ArrayList, while a given list becomes an
        // unmodifiable copy, so the resulting list's mutability depends on the input.
        positionIds = Optional.ofNullable(positionIds).map(List::copyOf).orElseGet(ArrayList::new);
    }
}
