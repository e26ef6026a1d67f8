/*
 * Builds a one-entry audit display map holding the view id, copied unchanged under the VIEW_ID
 * constant name. A missing view id gives that key with a null value, and an exception is logged
 * and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit message formatter for deleting all variable distinctions of a view.
 */
public class DeleteAllVariableDistinguishFormatter extends Formatter {
	private static final Logger log = LoggerFactory.getLogger(DeleteAllVariableDistinguishFormatter.class);

	private final String viewIdKey = "viewId";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.VIEW_ID.toString(), map.get(viewIdKey));
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<>();
		}
	}

}
