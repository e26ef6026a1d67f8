/*
 * Builds a read view of a stored EmailConfiguration: the constructor copies each value from the
 * entity's getters into a field, and the getters hand them back out. The OAuth2 connection is
 * reduced to its id, and the password is taken from getDecryptedUserPassword rather than from a
 * plain password getter. The setters and the no-argument constructor let the object be filled
 * field by field instead, and in that case nothing is copied from an entity.
 */
package com.valdador.pwfl.web.dto.administration.email;

import com.valdador.pwfl.administration.email.configuration.EmailAuthenticationMethod;
import com.valdador.pwfl.administration.email.configuration.EmailConfiguration;
import com.valdador.pwfl.administration.email.configuration.EmailRecipientType;

public class EmailConfigurationDto {
	
	private Long id;	
	private String name;
	private String email;
	private boolean defaultConfiguration;
	private String mailServer;
	private String smtpMailServer;
	private int smtpPortNumber;
	private String sourceAddress;
	private int timeout;
	private String mailUser;
	private boolean useSSL;
	private boolean useStartTLS;
	private String smtpUser;
	private String userPassword;
	private boolean debug;
	private EmailAuthenticationMethod emailAuthenticationMethod;
	private Long oauth2Connection;
	private boolean bufferSender;
	private int maxAttempts;
	private int period;
	private int tryAfter;
	/**
	 * Boxed, unlike the primitive booleans around it, so the field can hold null, for example
	 * after setSendCopy(null); callers that unbox getSendCopy must allow for that.
	 */
	private Boolean sendCopy;
	private String sendCopyRecipients;
	private EmailRecipientType sendCopyRecipientsType;
		
	/**
	 * Dereferences emailConfiguration on its first line, so a null argument throws
	 * NullPointerException before any field is set. No assignment depends on another, so their
	 * order does not matter.
	 */
	public EmailConfigurationDto(EmailConfiguration emailConfiguration) {		
		this.id = emailConfiguration.getId();
		this.name = emailConfiguration.getName();
		this.email = emailConfiguration.getEmail();
		this.defaultConfiguration = emailConfiguration.getDefaultConfiguration();
		this.mailServer = emailConfiguration.getMailServer();
		this.smtpMailServer = emailConfiguration.getSmtpMailServer();
		this.smtpPortNumber = emailConfiguration.getSmtpPortNumber();
		this.sourceAddress = emailConfiguration.getSourceAddress();
		this.timeout = emailConfiguration.getTimeout();
		this.mailUser = emailConfiguration.getMailUser();
		this.useSSL = emailConfiguration.getUseSSL();
		this.useStartTLS = emailConfiguration.getUseStartTLS();		
		this.smtpUser = emailConfiguration.getSmtpUser();		
		// The password field gets the result of getDecryptedUserPassword; no other password getter
		// of the entity is used.
		this.userPassword = emailConfiguration.getDecryptedUserPassword();
		this.debug = emailConfiguration.getDebug();
		this.emailAuthenticationMethod = emailConfiguration.getEmailAuthenticationMethod();
		// The entity names this value BufferedSender, while this DTO and
		// AddOrUpdateEmailConfigurationDto call it bufferSender.
		this.bufferSender = emailConfiguration.getBufferedSender();
		this.maxAttempts = emailConfiguration.getMaxAttempts();
		this.period = emailConfiguration.getPeriod();
		this.tryAfter = emailConfiguration.getTryAfter();
		this.sendCopy = emailConfiguration.getSendCopy();
		this.sendCopyRecipients = emailConfiguration.getSendCopyRecipients();
		this.sendCopyRecipientsType = emailConfiguration.getSendCopyRecipientsType();
		// Calls getOauth2Connection twice: a null connection yields a null id, and otherwise only
		// the connection's getId result is kept, so a connection with id 7 becomes 7L.
		this.oauth2Connection = emailConfiguration.getOauth2Connection() != null ? emailConfiguration.getOauth2Connection().getId() : null;
	}
	
	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getEmail() {
		return email;
	}

	public boolean isDefaultConfiguration() {
		return defaultConfiguration;
	}
	
	public String getMailServer() {
		return mailServer;
	}
	
	public String getSmtpMailServer() {
		return smtpMailServer;
	}

	public int getSmtpPortNumber() {
		return smtpPortNumber;
	}
	
	public String getSourceAddress() {
		return sourceAddress;
	}

	public int getTimeout() {
		return timeout;
	}

	public String getMailUser() {
		return mailUser;
	}

	public boolean isUseSSL() {
		return useSSL;
	}
	
	public boolean isUseStartTLS() {
		return useStartTLS;
	}
	
	public String getSmtpUser() {
		return smtpUser;
	}
	
	/**
	 * Returns the value taken from getDecryptedUserPassword in the constructor, or whatever
	 * setUserPassword last stored.
	 */
	public String getUserPassword() {
		return userPassword;
	}
	
	public boolean isDebug() {
		return debug;
	}

	public EmailAuthenticationMethod getEmailAuthenticationMethod() {
		return emailAuthenticationMethod;
	}
	
	public Long getOauth2Connection() {
		return oauth2Connection;
	}

	public boolean isBufferSender() {
		return bufferSender;
	}

	public int getMaxAttempts() {
		return maxAttempts;
	}

	public int getPeriod() {
		return period;
	}

	public int getTryAfter() {
		return tryAfter;
	}

	/**
	 * Returns the boxed field, which may be null; unboxing it directly would throw
	 * NullPointerException.
	 */
	public Boolean getSendCopy() {
		return sendCopy;
	}
	
	public String getSendCopyRecipients() {
		return sendCopyRecipients;
	}
	
	public EmailRecipientType getSendCopyRecipientsType() {
		return sendCopyRecipientsType;
	}
	
	public void setId(final Long id) {
		this.id = id;
	}
	
	public void setName(final String name) {
		this.name = name;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public void setDefaultConfiguration(final boolean defaultConfiguration) {
		this.defaultConfiguration = defaultConfiguration;
	}

	public void setMailServer(final String mailServer) {
		this.mailServer = mailServer;
	}
	
	public void setSmtpMailServer(final String smtpMailServer) {
		this.smtpMailServer = smtpMailServer;
	}
	
	public void setSmtpPortNumber(final int smtpPortNumber) {
		this.smtpPortNumber = smtpPortNumber;
	}

	public void setSourceAddress(final String sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	public void setMailUser(final String mailUser) {
		this.mailUser = mailUser;
	}

	public void setUseSSL(final boolean useSSL) {
		this.useSSL = useSSL;
	}
	
	public void setUseStartTLS(final boolean useStartTLS) {
		this.useStartTLS = useStartTLS;
	}

	public void setSmtpUser(final String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public void setUserPassword(final String userPassword) {
		this.userPassword = userPassword;
	}

	public void setDebug(final boolean debug) {
		this.debug = debug;
	}

	public void setEmailAuthenticationMethod(final EmailAuthenticationMethod emailAuthenticationMethod) {
		this.emailAuthenticationMethod = emailAuthenticationMethod;
	}

	/**
	 * Takes a bare id; unlike the constructor, it does not look at any connection object.
	 */
	public void setOauth2Connection(final Long oauth2Connection) {
		this.oauth2Connection = oauth2Connection;
	}
	
	public void setBufferSender(final boolean bufferSender) {
		this.bufferSender = bufferSender;
	}

	public void setMaxAttempts(final int maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public void setPeriod(final int period) {
		this.period = period;
	}

	public void setTryAfter(final int tryAfter) {
		this.tryAfter = tryAfter;
	}

	public void setSendCopy(final Boolean sendCopy) {
		this.sendCopy = sendCopy;
	}

	public void setSendCopyRecipients(final String sendCopyRecipients) {
		this.sendCopyRecipients = sendCopyRecipients;
	}

	public void setSendCopyRecipientsType(final EmailRecipientType sendCopyRecipientsType) {
		this.sendCopyRecipientsType = sendCopyRecipientsType;
	}

	/**
	 * Leaves every field at its Java default: null references, false booleans and 0 for the ints,
	 * including timeout, which AddOrUpdateEmailConfigurationDto starts at 30000.
	 */
	public EmailConfigurationDto() {}
}
