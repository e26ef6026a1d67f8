package com.valdador.pwfl.administration.user;

import lombok.Value;

/**
 * What a request needs to know of its user.
 */
@Value
public class UserInfo {

    String userName;
    String fullName;
    boolean anonymous;
}
