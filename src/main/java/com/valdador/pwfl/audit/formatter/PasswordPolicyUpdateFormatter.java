package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class PasswordPolicyUpdateFormatter extends Formatter {
	
	private final static Logger log = LoggerFactory.getLogger(PasswordPolicyUpdateFormatter.class);
	
	private final String profileKeyKey = "profileKey";
	private final String changePasswordTimeKey = "changePasswordTime";
	private final String minPasswordLengthKey = "minPasswordLength";
	private final String maxPasswordLengthKey = "maxPasswordLength";
	private final String requireVariableLetterSizeKey = "requireVariableLetterSize";
	private final String requireNumbersKey = "requireNumbers";
	private final String requireSpecialCharactersKey = "requireSpecialCharacters";
	private final String numberOfRememberedBackPasswordsKey = "numberOfRememberedBackPasswords";
	private final String blockAfterLoginAttemptsKey = "blockAfterLoginAttempts";
	private final String unblockAfterKey = "unblockAfter";
	private final String sendUnblockingEmailKey = "sendUnblockingEmail";
	private final String forcePassChangeKey = "forcePassChange";
	private final String allowUniversalPasswordLoginKey = "allowUniversalPasswordLogin";
	private final String checkPasswordAgainstDictionaryKey = "checkPasswordAgainstDictionary";

	/**
	 * Unlike the other formatters, every policy parameter is always emitted in this fixed order,
	 * even when it is missing from the input.
	 */
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> oldValues) {
		try {
			String profileKey = oldValues.get(profileKeyKey);
			String changePasswordTime = oldValues.get(changePasswordTimeKey);
			String minPasswordLength = oldValues.get(minPasswordLengthKey);
			String maxPasswordLength = oldValues.get(maxPasswordLengthKey);
			String requireVariableLetterSize = oldValues.get(requireVariableLetterSizeKey);
			String requireNumbers = oldValues.get(requireNumbersKey);
			String requireSpecialCharacters = oldValues.get(requireSpecialCharactersKey);
			String numberOfRememberedBackPasswords = oldValues.get(numberOfRememberedBackPasswordsKey);
			String blockAfterLoginAttempts = oldValues.get(blockAfterLoginAttemptsKey);
			String unblockAfter = oldValues.get(unblockAfterKey);
			String sendUnblockingEmail = oldValues.get(sendUnblockingEmailKey);
			String forcePassChange = oldValues.get(forcePassChangeKey);
			String allowUniversalPasswordLogin = oldValues.get(allowUniversalPasswordLoginKey);
			String checkPasswordAgainstDictionary = oldValues.get(checkPasswordAgainstDictionaryKey);

			// Boolean labels are translated using the locale held by LocaleContextHolder for the
			// current thread.
			Locale locale = LocaleContextHolder.getLocale();
			
			LinkedHashMap<String, String> formatterValues = new LinkedHashMap<>();
			// The profile key and both length limits are stored as given and may be null. The
			// counters and durations pass through ensureTextValueNotNull, so a missing value or
			// the text "null" shows as "".
			formatterValues.put(AuditParamsNames.PROFILEKEY.toString(), profileKey);
			formatterValues.put(AuditParamsNames.CHANGEPASSWORDTIME.toString(), ensureTextValueNotNull(changePasswordTime));
			formatterValues.put(AuditParamsNames.MINPASSWORDLENGTH.toString(), minPasswordLength);
			formatterValues.put(AuditParamsNames.MAXPASSWORDLENGTH.toString(), maxPasswordLength);
			// A missing flag is rendered as the FALSE message, because getBooleanValue treats null
			// as false.
			formatterValues.put(AuditParamsNames.REQUIREVARIABLELETTERSIZE.toString(), translateBooleanValue(requireVariableLetterSize,locale));
			formatterValues.put(AuditParamsNames.REQUIRENUMBERS.toString(), translateBooleanValue(requireNumbers,locale));
			formatterValues.put(AuditParamsNames.REQUIRESPECIALCHARACTERS.toString(), translateBooleanValue(requireSpecialCharacters,locale));
			formatterValues.put(AuditParamsNames.NUMBEROFREMEMBEREDBACKPASSWORDS.toString(), ensureTextValueNotNull(numberOfRememberedBackPasswords));
			formatterValues.put(AuditParamsNames.BLOCKAFTERLOGINATTEMPTS.toString(), ensureTextValueNotNull(blockAfterLoginAttempts));
			formatterValues.put(AuditParamsNames.UNBLOCKAFTER.toString(), ensureTextValueNotNull(unblockAfter));
			formatterValues.put(AuditParamsNames.SENDUNBLOCKINGEMAIL.toString(), translateBooleanValue(sendUnblockingEmail,locale));
			formatterValues.put(AuditParamsNames.FORCEPASSCHANGE.toString(), translateBooleanValue(forcePassChange,locale));
			formatterValues.put(AuditParamsNames.ALLOW_UNIVERSAL_PASSWORD_LOGIN.toString(), translateBooleanValue(allowUniversalPasswordLogin,locale));
			formatterValues.put(AuditParamsNames.CHECK_PASSWORD_AGAINST_DICTIONARY.toString(), translateBooleanValue(checkPasswordAgainstDictionary,locale));
			
			return formatterValues;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
	
}
