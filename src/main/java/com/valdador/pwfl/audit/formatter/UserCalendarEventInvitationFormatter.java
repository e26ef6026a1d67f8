/*
 * Produces the audit display map for a calendar event invitation, holding only the invitation id,
 * formatted by the inherited formatTextValueChange and left out when blank; any exception is
 * logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCalendarEventInvitationFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(UserCalendarEventInvitationFormatter.class);
	
	private final String idKey = "id";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> data) {
		try {
			String id = data.get(this.idKey);

			LinkedHashMap<String, String> values = new LinkedHashMap<>();

			if (StringUtils.isNotBlank(id)) {
				values.put(AuditParamsNames.CALENDAR_EVENT_INVITATION_ID.name(), formatTextValueChange(id));
			}
			
			return values;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return new LinkedHashMap<>();
	}
	
}
