/*
 * Turns the raw parameter map of a password policy update audit event into an ordered display map
 * keyed by AuditParamsNames labels. The format method reads fourteen fixed input keys named by the
 * instance fields, then builds the result row by row. Yes/no flags go through the inherited
 * translateBooleanValue, so "old;new" flags render as "old > new", while counters and durations
 * pass through ensureTextValueNotNull unchanged apart from null handling. Any exception during
 * formatting is logged and yields an empty map instead of propagating.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class PasswordPolicyUpdateFormatter extends Formatter {
	
	/**
	 * Used only by the catch block in format.
	 */
	private final static Logger log = LoggerFactory.getLogger(PasswordPolicyUpdateFormatter.class);
	
	/**
	 * Input key names read from the values map. If one no longer matches the producer's key,
	 * format reads null for that parameter, which then shows as null, "" or the FALSE message
	 * depending on its row.
	 */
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
	public LinkedHashMap<String, String> format(HashMap<String, String> values) {
		// A null values map throws NullPointerException at the first get, which the catch below
		// turns into an empty result.
		try {
			String profileKey = values.get(profileKeyKey);
			String changePasswordTime = values.get(changePasswordTimeKey);
			String minPasswordLength = values.get(minPasswordLengthKey);
			String maxPasswordLength = values.get(maxPasswordLengthKey);
			String requireVariableLetterSize = values.get(requireVariableLetterSizeKey);
			String requireNumbers = values.get(requireNumbersKey);
			String requireSpecialCharacters = values.get(requireSpecialCharactersKey);
			String numberOfRememberedBackPasswords = values.get(numberOfRememberedBackPasswordsKey);
			String blockAfterLoginAttempts = values.get(blockAfterLoginAttemptsKey);
			String unblockAfter = values.get(unblockAfterKey);
			String sendUnblockingEmail = values.get(sendUnblockingEmailKey);
			String forcePassChange = values.get(forcePassChangeKey);
			String allowUniversalPasswordLogin = values.get(allowUniversalPasswordLoginKey);
			String checkPasswordAgainstDictionary = values.get(checkPasswordAgainstDictionaryKey);

			// Boolean labels are translated using the locale held by LocaleContextHolder for the
			// current thread.
			Locale locale = LocaleContextHolder.getLocale();
			
			// Insertion order here is the display order, so adding a row means placing its put at
			// the intended position.
			LinkedHashMap<String, String> formattedValues = new LinkedHashMap<>();
			// The profile key and both length limits are stored as given and may be null. The
			// counters and durations pass through ensureTextValueNotNull, so a missing value or
			// the text "null" shows as "".
			formattedValues.put(AuditParamsNames.PROFILEKEY.toString(), profileKey);
			// ensureTextValueNotNull does not split on ";", so a change such as "30;60" is shown
			// as stored rather than as "30 > 60".
			formattedValues.put(AuditParamsNames.CHANGEPASSWORDTIME.toString(), ensureTextValueNotNull(changePasswordTime));
			formattedValues.put(AuditParamsNames.MINPASSWORDLENGTH.toString(), minPasswordLength);
			formattedValues.put(AuditParamsNames.MAXPASSWORDLENGTH.toString(), maxPasswordLength);
			// A missing flag is rendered as the FALSE message, because getBooleanValue treats null
			// as false.
			formattedValues.put(AuditParamsNames.REQUIREVARIABLELETTERSIZE.toString(), translateBooleanValue(requireVariableLetterSize,locale));
			formattedValues.put(AuditParamsNames.REQUIRENUMBERS.toString(), translateBooleanValue(requireNumbers,locale));
			formattedValues.put(AuditParamsNames.REQUIRESPECIALCHARACTERS.toString(), translateBooleanValue(requireSpecialCharacters,locale));
			formattedValues.put(AuditParamsNames.NUMBEROFREMEMBEREDBACKPASSWORDS.toString(), ensureTextValueNotNull(numberOfRememberedBackPasswords));
			formattedValues.put(AuditParamsNames.BLOCKAFTERLOGINATTEMPTS.toString(), ensureTextValueNotNull(blockAfterLoginAttempts));
			formattedValues.put(AuditParamsNames.UNBLOCKAFTER.toString(), ensureTextValueNotNull(unblockAfter));
			formattedValues.put(AuditParamsNames.SENDUNBLOCKINGEMAIL.toString(), translateBooleanValue(sendUnblockingEmail,locale));
			formattedValues.put(AuditParamsNames.FORCEPASSCHANGE.toString(), translateBooleanValue(forcePassChange,locale));
			formattedValues.put(AuditParamsNames.ALLOW_UNIVERSAL_PASSWORD_LOGIN.toString(), translateBooleanValue(allowUniversalPasswordLogin,locale));
			formattedValues.put(AuditParamsNames.CHECK_PASSWORD_AGAINST_DICTIONARY.toString(), translateBooleanValue(checkPasswordAgainstDictionary,locale));
			
			return formattedValues;
		} catch (Exception e) {
			// A failure on any single row, such as a message lookup throwing, discards every row.
			// The caller gets an empty map, never a partial one.
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}
	
}
