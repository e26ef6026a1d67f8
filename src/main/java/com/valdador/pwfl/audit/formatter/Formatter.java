/*
 * Base audit formatter. Its default format copies the input map unchanged, and subclasses override
 * format and build their output with the protected helpers. Most helpers treat a value containing
 * ";" as an "old;new" change and render it as "old > new". They keep only the first two parts and
 * translate each half through MessageHelper keys or XPDL translations. Process, activity and
 * variable lookups use the XpdlPackageManager singleton and return the given id when no package
 * matches the process definition.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.audit.form.FormatterHandler;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;

public class Formatter implements FormatterHandler {

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> values) {
		// The copy's order follows the HashMap's iteration order, not any fixed parameter order.
		return new LinkedHashMap<String, String>(values);
	}

	protected String ensureTextValueNotNull(String textValue) {
		// The literal text "null" counts as empty in any letter case, so "NULL" becomes "".
		if (textValue == null || textValue.equalsIgnoreCase("null")) {
			textValue = "";
		}
		return textValue;
	}

	protected String translateIndexType(String indexType, Locale locale) {
		// split with limit -1 keeps trailing empty parts, so "integer;" gives two parts and
		// renders as the translated first part, then " > ", then "". Parts after the second are
		// dropped.
		if(StringUtils.isNotBlank(indexType) && indexType.split(";",-1).length>1 ){
			String[] types = indexType.split(";",-1);
			return translateIndexTypeName(types[0],locale)+" > "+translateIndexTypeName(types[1],locale);				
		}
		else{
			return translateIndexTypeName(indexType,locale);
		}
	}
	
	/**
	 * Values outside the six known types, including null and "", are returned unchanged.
	 */
	protected String translateIndexTypeName(String indexType, Locale locale) {
		if (StringUtils.equals(indexType, "integer")) {
			indexType = MessageHelper.getMessage("Calkowity" , locale);
		} else if (StringUtils.equals(indexType, "float")) {
			indexType = MessageHelper.getMessage("Zmiennoprzecinkowy" , locale);
		} else if (StringUtils.equals(indexType, "string")) {
			indexType = MessageHelper.getMessage("Tekstowy" , locale);
		} else if (StringUtils.equals(indexType, "date")) {
			indexType = MessageHelper.getMessage("Data" , locale);
		} else if (StringUtils.equals(indexType, "list")) {
			indexType = MessageHelper.getMessage("Lista_wartosci" , locale);
		} else if (StringUtils.equals(indexType, "boolean")) {
			indexType = MessageHelper.getMessage("Logiczny" , locale);
		}

		return indexType;
	}

	protected String translateRightLevel(String rightLevelType, Locale locale) {
		if(StringUtils.isNotBlank(rightLevelType) && rightLevelType.split(";",-1).length>1 ){
			String[] types = rightLevelType.split(";",-1);
			return translateRightLevelName(types[0],locale)+" > "+translateRightLevelName(types[1],locale);				
		}
		else{
			return translateRightLevelName(rightLevelType,locale);
		}
	}
	
	protected String translateRightLevelName(String rightLevelType, Locale locale) {
		// Unlike index types, any other value, including null or "", falls through to the "Brak"
		// message key.
		if(StringUtils.equals(rightLevelType,"read"))
			rightLevelType = MessageHelper.getMessage("Odczyt" , locale);
		else if(StringUtils.equals(rightLevelType,"modify"))
			rightLevelType = MessageHelper.getMessage("Modyfikacja" , locale);
		else if(StringUtils.equals(rightLevelType,"delete"))
			rightLevelType = MessageHelper.getMessage("Usuwanie" , locale);
		else 
			rightLevelType = MessageHelper.getMessage("Brak" , locale);
		
		return rightLevelType;
	}
	
	protected String translateDocumentDetachProtectionType(String type, Locale locale) {
		if(StringUtils.isNotBlank(type) && type.split(";",-1).length>1 ){
			String[] types = type.split(";",-1);
			return translateDocumentDetachProtectionTypeName(types[0],locale) + " > "
					+ translateDocumentDetachProtectionTypeName(types[1],locale);				
		}
		else{
			return translateDocumentDetachProtectionTypeName(type,locale);
		}
	}
	
	protected String translateDocumentDetachProtectionTypeName(String type, Locale locale) {
		// Only the two DocumentDetachProtectionTypes constants are matched. Everything else,
		// including null, gets the "Default" message.
		if(DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getType().equals(type))
			type = MessageHelper.getMessage("Added_here" , locale);
		else if(DocumentDetachProtectionTypes.ALWAYS.getType().equals(type))
			type = MessageHelper.getMessage("Always" , locale);
		else 
			type = MessageHelper.getMessage("Default" , locale);
		
		return type;
	}
	
	protected String translateBooleanValue(String booleanValue, Locale locale) {
		// Only null is excluded here. "" splits into one part, takes the else branch, and
		// getBooleanValue maps it to FALSE.
		if(booleanValue != null && booleanValue.split(";",-1).length>1) {
			String[] changedValues = booleanValue.split(";",-1);
			String oldValue = getBooleanValue(changedValues[0]);
			String newValue = getBooleanValue(changedValues[1]);
			// The message keys are built from the normalised halves. For example, "on;off" looks
			// up AUDIT_PARAM_VALUE_TRUE and AUDIT_PARAM_VALUE_FALSE.
			return MessageHelper.getMessage("AUDIT_PARAM_VALUE_"
					.concat(oldValue.toUpperCase()), locale) + " > " + MessageHelper.getMessage("AUDIT_PARAM_VALUE_"
							.concat(newValue.toUpperCase()), locale);
		} else {
			booleanValue = getBooleanValue(booleanValue);
			return MessageHelper.getMessage("AUDIT_PARAM_VALUE_".concat(booleanValue.toUpperCase()), locale);
		}
	}
	
	protected String getBooleanValue(String booleanValue) {
		// Any non-blank value other than "null", "off" or "false" (case-insensitive) counts as
		// TRUE, so "yes" and "0" both become TRUE.
		if(StringUtils.isBlank(booleanValue) || 
			"null".equalsIgnoreCase(booleanValue) || 
			"off".equalsIgnoreCase(booleanValue) ||
			"false".equalsIgnoreCase(booleanValue)) {
			booleanValue = "FALSE";
		} else {
			booleanValue = "TRUE";
		}
		return booleanValue;
	}
	
	protected String getCustomName(String value) {
		// No translation happens here: "a;b;c" becomes "a > b", and a value without ";" is
		// returned as is.
		if(StringUtils.isNotBlank(value) && value.split(";",-1).length>1 ){
			String[] values = value.split(";",-1);
			return values[0]+" > "+values[1];				
		}
		else{
			return value;
		}
	}
	
	protected String getTranslatedCustomName(String value) {
		// Each non-blank half is used as a message key and a blank half renders empty, so ";x"
		// gives " > " followed by the message for x.
		if(StringUtils.isNotBlank(value) && value.split(";",-1).length>1 ){
			String[] values = value.split(";",-1);
			String translatedValue1 = "";
			String translatedValue2 = "";
			if (org.apache.commons.lang3.StringUtils.isNotBlank(values[0])) {
				translatedValue1 = MessageHelper.getMessage(values[0]);
			}
			if (org.apache.commons.lang3.StringUtils.isNotBlank(values[1])) {
				translatedValue2 = MessageHelper.getMessage(values[1]);
			}
			return translatedValue1 + " > " + translatedValue2;				
		}
		else {
			String translatedValue = "";
			if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
				translatedValue = MessageHelper.getMessage(value);
			}
			return translatedValue;
		}
	}
	
	static String buildSymbolAndNameChange(String value) {
		if(StringUtils.isNotBlank(value) && value.split(";",-1).length>1 ){
			String[] values = value.split(";",-1);
			return buildSymbolAndName( values[0] ) + " > " + buildSymbolAndName( values[1] );				
		}
		else
			return buildSymbolAndName( value );
	}
	
	static String buildSymbolAndName(String value) {
		if(StringUtils.isNotBlank(value)) {
			// With at least two " - " parts only the first two are kept, so "A - B - C" becomes "A
			// - B". A value without the separator is returned unchanged.
			String[] values = value.split(" - ",-1);
			if(values.length>1)
				return values[0] + " - " + values[1];
		} 
		return value;
	}
	
	protected String getProcessName(String processDefId, I18Nxpdl translator){
		XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
		Package p = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);
		if (p != null) {
			WorkflowProcess wp = p.getWorkflowProcess(processDefId);
			// The key is built from the package id and process id. A translator that returns the
			// key itself is treated as having no translation, and the XPDL process name is used
			// instead.
			String key = XpdlKey.forPackage(p.getId()).forProcess(processDefId).getKey();
			String processName = translator.getString(key);
			return key.equals(processName) ? wp.getName() : processName;
		} else {
			return processDefId; 
		}
	}
	
	protected String getActivityName(String processDefId, String activityDefId, I18Nxpdl translator) {
		XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
		Package p = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);
		if (p != null) {
			String key = XpdlKey.forPackage(p.getId()).forProcess(processDefId).forActivity(activityDefId).getKey();
			String activityName = translator.getString(key);
			// The same "key returned means untranslated" rule applies here. The fallback is the
			// activity's name in the process definition, or the raw activity id if no activity has
			// that id.
			if (key.equals(activityName)) {
				WorkflowProcess wp = p.getWorkflowProcess(processDefId);
				List<Activity> activities = wp.getActivities().toElements();
				Optional<Activity> activity = activities.stream()
						.filter(a -> a.getId().equals(activityDefId))
						.findFirst();
				return activity.isPresent() ? activity.get().getName() : activityDefId;
			} else {
				return activityName;
			}
		} else {
			return activityDefId;
		}
	}

	protected String formatTextValueChange(String textValueChange) {
		return formatTextValueChange(textValueChange, ";");
	}
	
	protected String formatTextValueChange(String textValueChange, String separator) {
		return formatTextValueChange(textValueChange, null, separator);
	}
	
	protected String formatTextValueChange(String textValueChange, Function<String, String> translationFunction) {
		return formatTextValueChange(textValueChange, translationFunction, ";");
	}
	
	/**
	 * Blank input is returned as is, so null stays null. The separator goes to String.split and is
	 * read as a regex. One part is translated whole; otherwise only the first two parts are used,
	 * so "red;blue" gives "red > blue".
	 */
	protected String formatTextValueChange(String textValueChange, Function<String, String> translationFunction, String separator) {
		if (StringUtils.isBlank(textValueChange)) {
			return textValueChange;
		}
		String[] separatedValues = textValueChange.split(separator, -1);
		if (separatedValues.length < 2) {
            return translationFunction != null ? translationFunction.apply(textValueChange) : textValueChange;
        }
		String translatedOldValue = translationFunction != null ? translationFunction.apply(separatedValues[0]) : separatedValues[0];
        String translatedNewValue = translationFunction != null ? translationFunction.apply(separatedValues[1]) : separatedValues[1];
        return String.format("%s > %s", translatedOldValue, translatedNewValue);
	}

	protected String translateReplacementVariableName(String processDefId, String variableId) {
		XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
		// The locale comes from the current thread's LocaleContextHolder, not from a parameter.
		I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());

		Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);

		if (pack == null) {
			return variableId;
		}
		String translatedName = xpdlTranslator.getStringWithDefault(
				XpdlKey.forPackage(pack.getId())
						.forProcess(processDefId)
						.forDataField(variableId)
						.getKey(), variableId);
		// A missing or empty translation falls back to the variable id.
		return translatedName.isEmpty() ? variableId : translatedName;
	}

	protected String translateUserInfoType(String value) {
		// The value must be non-null because it is lowercased to form the message key suffix; for
		// example, "EMAIL" looks up "changeuser.replacement.type.email".
		return MessageHelper.getMessage("changeuser.replacement.type." + value.toLowerCase());
	}

}
