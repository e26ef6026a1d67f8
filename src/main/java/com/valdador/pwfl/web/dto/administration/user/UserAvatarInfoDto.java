/*
 * Immutable user data for an avatar, created only through its builder.
 */
package com.valdador.pwfl.web.dto.administration.user;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class UserAvatarInfoDto {

    String userName;
    String fullName;
    boolean hasAvatar;
    String backgroundColor;
}
