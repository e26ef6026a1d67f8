/*
 * Saves an edited LDAP domain configuration for a system administrator and then sends the
 * refreshed domain list back to the domain screen. execute checks the admin right, loads the
 * stored DomainTable, and records each audited field as "old > new" in an AuditBuilder before it
 * validates anything, so that success and failure audit entries carry the same parameters. If the
 * form is valid, it builds a new DomainTable from the form and passes it to
 * DBManagement.changeDomain. getDomainPassword keeps the stored password when the form leaves that
 * field blank.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.action.util.DesEncrypter;
import com.talrarex.struts.form.DomainForm;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangeDomainAction extends Action {
	
	public static Logger log = Logger.getLogger(ChangeDomainAction.class);
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// getSession(false) creates no session, so a request without a session goes to the rights
		// check with a null user name.
		final HttpSession session = request.getSession(false);			
		final String userName = session != null ? (String)session.getAttribute("username") : null;
		// The action goes on only when checkRight returns 0 for the system admin right. Any other
		// result forwards to "welcome".
		final int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
		
		if(rights == 0){
			final DomainForm domainForm = (DomainForm)form;
			// A rights result of 0 can still come with no session or no user name. That case goes
			// to "disconnect" before any database access.
			if(session!=null && userName!=null){
				final DBManagement dbm = new DBManagement();
				final String domainId = domainForm.getDomainId();
				DomainTable domainTable = dbm.getDomain(domainId);
				
				String message = "";
				String messageType = "";
				
				// The audit type and its parameters are set up before validation and before the
				// save, so a failure record also shows the attempted change.
				AuditBuilder builder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_UPDATE_LDAP_SERVER);
				Map<String, Object> params = new HashMap<String, Object>();
				
				try {
					params.put("domainId", domainForm.getDomainId());
					// Each parameter joins the stored value and the form value with " > ". For
					// example, a stored port of 389 and a form port of 636 give "389 > 636". A
					// null stored value becomes an empty string, so the entry then reads " > 636".
					params.put("domainName", ensureAuditParamNotNull(domainTable.getDomainName()) + " > " + domainForm.getDomainName());
					params.put("domainServer", ensureAuditParamNotNull(domainTable.getDomainServerAdres()) + " > " + domainForm.getDomainServer());
					params.put("domainServerPort", ensureAuditParamNotNull(domainTable.getDomainServerPort()) + " > " + domainForm.getDomainServerPort());
					params.put("domainUser", ensureAuditParamNotNull(domainTable.getDomainUser()) + " > " + domainForm.getDomainUser());
					params.put("domainBaseSearch", ensureAuditParamNotNull(domainTable.getDomainBaseSearch()) + " > " + domainForm.getDomainBaseSearch());
					params.put("usernameTemplate", ensureAuditParamNotNull(domainTable.getUsernameTemplate()) + " > " + domainForm.getUsernameTemplate());
					params.put("domainSpnego", ensureAuditParamNotNull(domainTable.getDomainSpnego()) + " > " + domainForm.getDomainSpnego());
					builder.params(params);
					
					// On failed validation nothing is written. The user gets the general error
					// text followed by the incorrect-values text.
					if (domainForm.validateSelectedFields()) {
						// The form's values replace the loaded record completely. Only the
						// password can come from the record loaded above, through
						// getDomainPassword.
						domainTable = new DomainTable(
								domainForm.getDomainId(),
								domainForm.getDomainName(),
								domainForm.getDomainServer(),
								new Long(domainForm.getDomainServerPort()),
								domainForm.getDomainUser(),
								getDomainPassword(domainForm, domainTable),
								domainForm.getDomainBaseSearch(),
								domainForm.getUsernameTemplate(),
								domainForm.getDomainSpnego()
						);
						// These attribute mappings and the SSL/StartTLS flags are saved but are
						// not among the audit parameters above.
						domainTable.setUsernameMapping(domainForm.getUsernameMapping());
						domainTable.setFirstnameMapping(domainForm.getFirstnameMapping());
						domainTable.setLastnameMapping(domainForm.getLastnameMapping());
						domainTable.setEmailMapping(domainForm.getEmailMapping());
						domainTable.setMemberMapping(domainForm.getMemberMapping());
						domainTable.setMemberOfMapping(domainForm.getMemberOfMapping());
						domainTable.setUserAttributeMapping(domainForm.getUserAttributeMapping());
						domainTable.setGroupAttributeMapping(domainForm.getGroupAttributeMapping());
						domainTable.setNumberMapping(domainForm.getNumberMapping());
						domainTable.setLdapOverSsl(domainForm.getLdapOverSsl());
						domainTable.setStartTLS(domainForm.getStartTLS());
						
						dbm.changeDomain(domainTable);
						request.setAttribute("audit", builder.buildSuccess());
						message = MessageHelper.getMessage("ldapChange.success");
						messageType = "success";
					} else {
						request.setAttribute("audit", builder.buildFailure());
						message = MessageHelper.getMessage("ldapChange.error.general") + " " + MessageHelper.getMessage("ldapChange.error.incorrectValues");
						messageType = "error";
					}
				} catch (Exception e) {
					log.error("Błąd podczas edycji serwera LDAP:", e);
					request.setAttribute("audit", builder.buildFailure());
					message = MessageHelper.getMessage("ldapChange.error.general");
					messageType = "error";
				}
				request.setAttribute("message", message);
				request.setAttribute("messageType", messageType);
				
				// The domain list is reloaded after every outcome, so the view shows the current
				// data whether or not the save happened.
				ArrayList alDomains = dbm.GetAllDomains();
				request.setAttribute("alDomains",alDomains);
				
				return mapping.findForward("showNewDomains");
			} else {
				return mapping.findForward("disconnect");
			}
		}
		else
		{
			return mapping.findForward("welcome");
		}
	}
	
	/**
	 * Converts a stored value to text for the audit, turning null into "" so the string joins
	 * above never show "null".
	 */
	private String ensureAuditParamNotNull(final Object auditParam) {
		return auditParam != null ? auditParam.toString() : "";
	}
	
	/**
	 * Returns the password to store. A form password that is non-empty after trimming is encrypted
	 * with DesEncrypter. A null, empty or whitespace-only one, such as "   ", keeps the password
	 * already stored on the loaded DomainTable.
	 */
	private String getDomainPassword(final DomainForm domainForm, final DomainTable domainTable) {
		String sDomainPassword = domainForm.getDomainUserPassword();
		if(sDomainPassword!=null && !sDomainPassword.trim().equals("")){
			final DesEncrypter d = new DesEncrypter();
			sDomainPassword = d.encrypt(sDomainPassword);
		}else{
			sDomainPassword = domainTable.getDomainUserPassword();
		}
		return sDomainPassword;
	}

}
