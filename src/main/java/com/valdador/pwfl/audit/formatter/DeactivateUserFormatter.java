/*
 * Builds the ordered audit display map for deactivating a user by copying twelve raw parameters
 * under AuditParamsNames constant names in a fixed order. Only the scheduled-deactivation flag is
 * converted, by the inherited translateBooleanValue using the locale from Spring's
 * LocaleContextHolder. The other values are copied as they are. There is no try/catch, so any
 * exception propagates to the caller rather than yielding an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Audit message formatter for user deactivation.
 */
public class DeactivateUserFormatter extends Formatter {
    public static Logger log = Logger.getLogger(DeactivateUserFormatter.class);

    @Override
    public LinkedHashMap<String, String> format(HashMap<String, String> map) {
        String isScheduledDeactivation = map.get("isScheduledDeactivation");
        String deactivatedUsername = map.get("deactivatedUsername");
        String delegationUser = map.get("delegationUser");
        String notificationUser = map.get("notificationUser");
        String viewUser = map.get("viewUser");
        String reportUser = map.get("reportUser");
        String otherActivitiesUser = map.get("otherAcitivitiesUser");
        String favouriteSetsUser = map.get("favouriteSetsUser");
        String skipSubstitutions = map.get("skipSubstitutions");
        String skipNotifications = map.get("skipNotifications");
        String performConcurrently = map.get("performConcurrently");
        String processAssignment = map.get("processAssignment");

        // LocaleContextHolder returns the locale bound to the current thread, so the flag's label
        // depends on the thread that runs format.
        Locale locale = LocaleContextHolder.getLocale();

        LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
        // Every value except the favourite-sets user is put unconditionally, so absent parameters
        // appear as keys with null values.
        formattedMap.put(AuditParamsNames.IS_SCHEDULED_DEACTIVATION.toString(), translateBooleanValue(isScheduledDeactivation, locale));
        formattedMap.put(AuditParamsNames.DEACTIVATED_USERNAME.toString(), deactivatedUsername);
        formattedMap.put(AuditParamsNames.DELEGATION_USER.toString(), delegationUser);
        formattedMap.put(AuditParamsNames.NOTIFICATION_USER.toString(), notificationUser);
        formattedMap.put(AuditParamsNames.VIEW_USER.toString(), viewUser);
        formattedMap.put(AuditParamsNames.REPORT_USER.toString(), reportUser);
        formattedMap.put(AuditParamsNames.OTHER_ACTIVITIES_USER.toString(), otherActivitiesUser);
        // Only null is filtered here; an empty string is still added, unlike the isNotBlank checks
        // in the other formatters.
        if(favouriteSetsUser != null) {
        	formattedMap.put(AuditParamsNames.FAVOURITE_SETS_USER.toString(), favouriteSetsUser);
        }
        formattedMap.put(AuditParamsNames.DEACTIVATION_SKIP_SUBSTITUTIONS.toString(), skipSubstitutions);
        formattedMap.put(AuditParamsNames.DEACTIVATION_SKIP_NOTIFICATIONS.toString(), skipNotifications);
        formattedMap.put(AuditParamsNames.DEACTIVATION_PERFORM_CONCURRENTLY.toString(), performConcurrently);
        formattedMap.put(AuditParamsNames.PROCESS_ASSIGNMENT.toString(), processAssignment);
        return formattedMap;
    }
}
