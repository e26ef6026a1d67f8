/*
 * Carries only an OAuth2 connection's id and name, which the constructor copies from the
 * connection; the no-argument constructor and setters also let it be bound from request data.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2Connection;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class OAuth2ConnectionDto {

    private Long id;
    private String name;

    public OAuth2ConnectionDto(OAuth2Connection connection) {
        this.id = connection.getId();
        this.name = connection.getName();
    }
}
