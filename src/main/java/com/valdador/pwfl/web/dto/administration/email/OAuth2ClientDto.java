/*
 * Builds a read view of an OAuth2Client and its connections: the constructor copies the client's
 * values and turns each connection into an OAuth2ConnectionDto. The client secret comes from
 * getDecryptedClientSecret. The setters and a no-argument constructor allow the object to be
 * filled field by field without any entity.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2AuthenticationMethod;
import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class OAuth2ClientDto {

	private Long id;	
	private String name;
	private OAuth2AuthenticationMethod authenticationMethod;
	private String clientId;
	private String clientSecret;
	private String scope;
	private String authorizationUrl;
	private String tokenUrl;
	private String redirectUrl;
	private List<OAuth2ConnectionDto> connections;
		
	/**
	 * Dereferences oAuth2Client at once, so a null argument throws NullPointerException.
	 */
	public OAuth2ClientDto(OAuth2Client oAuth2Client) {		
		this.id = oAuth2Client.getId();
		this.name = oAuth2Client.getName();
		this.clientId = oAuth2Client.getClientId();
		this.clientSecret = oAuth2Client.getDecryptedClientSecret();
		this.scope = oAuth2Client.getScope();
		this.authorizationUrl = oAuth2Client.getAuthorizationUrl();
		this.tokenUrl = oAuth2Client.getTokenUrl();
		this.redirectUrl = oAuth2Client.getRedirectUrl();		
		this.authenticationMethod = oAuth2Client.getAuthenticationMethod();
		// Starts from an empty LinkedList so that a client whose getConnections returns null gets
		// an empty list, not null. Otherwise the list is replaced by the mapped stream, so three
		// connections give three OAuth2ConnectionDto objects in iteration order.
		List<OAuth2ConnectionDto> oAuth2ConnectionDtos = new LinkedList<OAuth2ConnectionDto>();
		if(oAuth2Client.getConnections() != null)
			oAuth2ConnectionDtos = oAuth2Client.getConnections().stream()
				.map(OAuth2ConnectionDto::new).collect(Collectors.toList());		
		this.connections = oAuth2ConnectionDtos;
	}
	
	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public OAuth2AuthenticationMethod getAuthenticationMethod() {
		return authenticationMethod;
	}

	public String getClientId() {
		return clientId;
	}
	
	public String getClientSecret() {
		return clientSecret;
	}
	
	public String getScope() {
		return scope;
	}
	
	public String getAuthorizationUrl() {
		return authorizationUrl;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * Returns the field itself, not a copy.
	 */
	public List<OAuth2ConnectionDto> getConnections() {
		return connections;
	}

	public void setId(final Long id) {
		this.id = id;
	}
	
	public void setName(final String name) {
		this.name = name;
	}

	public void setAuthenticationMethod(final OAuth2AuthenticationMethod authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}
	
	public void setClientId(final String clientId) {
		this.clientId = clientId;
	}

	public void setClientSecret(final String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setScope(final String scope) {
		this.scope = scope;
	}

	public void setAuthorizationUrl(final String authorizationUrl) {
		this.authorizationUrl = authorizationUrl;
	}

	public void setTokenUrl(final String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public void setRedirectUrl(final String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	/**
	 * Stores the given list reference, null included; the empty-list fallback applies only in the
	 * entity constructor.
	 */
	public void setConnections(final List<OAuth2ConnectionDto> connections) {
		this.connections = connections;
	}
	
	/**
	 * Leaves connections null, unlike the entity constructor, which always sets a list.
	 */
	public OAuth2ClientDto() {}
}
