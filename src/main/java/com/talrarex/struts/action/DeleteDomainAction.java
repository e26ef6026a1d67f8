/*
 * Deletes an LDAP domain, identified by the "domainId" request parameter, for a system
 * administrator, then reloads all domains and forwards to the domain list.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDomainAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);			
		String userName = session != null ? (String)session.getAttribute("username") : null;
		int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
		
		if(rights == 0){
			// The rights check comes first, so a missing session is found only after a rights
			// result of 0.
			if(session==null || session.getAttribute("username")==null){
	            return mapping.findForward("disconnect");
			}
			String domainId = request.getParameter("domainId");
			DBManagement dbm = new DBManagement();
			dbm.deleteDomain( domainId );
			ArrayList alDomains = dbm.GetAllDomains();
			request.setAttribute("alDomains",alDomains);
			// The audit is marked successful once deleteDomain returns without throwing.
			request.setAttribute("auditSuccess",true);
			return mapping.findForward("showNewDomains");
		}
		else
		{
			return mapping.findForward("welcome");
		}
	}
}
