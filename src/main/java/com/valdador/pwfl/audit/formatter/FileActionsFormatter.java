/*
 * Maps the "fileId" audit value to a single FILE_ID entry, unchanged and without translation or
 * change splitting.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileActionsFormatter extends Formatter{
	private final static Logger log = LoggerFactory.getLogger(FileActionsFormatter.class);

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> values) {
		String id = values.get("fileId");
		LinkedHashMap<String, String> formattedValues = new LinkedHashMap<>();
		// There is no blank check, so a missing "fileId" still adds the entry with a null value.
		formattedValues.put(AuditParamsNames.FILE_ID.toString(), id);
		return formattedValues;
	}

}
