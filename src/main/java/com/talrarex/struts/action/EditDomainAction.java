/*
 * Prefills a DomainForm with one stored domain's settings so the change-domain view can show them
 * for editing. The request needs an existing session, a username whose system admin right check
 * returns 0, and a domainId parameter. The domain row read through DBManagement is copied field by
 * field into the form, covering connection, attribute mapping and TLS settings. A missing session
 * or username leads to disconnect, and failed rights lead to welcome.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.struts.form.DomainForm;
import com.talrarex.util.Authorization;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditDomainAction extends Action
{
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
  throws Exception
  {
    // getSession(false) returns null instead of creating a session, so an expired or absent
    // session goes straight to disconnect before any right check.
    HttpSession session = request.getSession(false);
    if (session == null)
      return mapping.findForward("disconnect");
    String userName = (String)session.getAttribute("username");
    int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
    if (rights == 0)
    {
      // The cast assumes the action mapping binds a DomainForm to this action; any other form type
      // would throw ClassCastException.
      DomainForm domainForm = (DomainForm) form;
      if (session != null && userName != null)
      {
        String domainId = request.getParameter("domainId");
        DBManagement dbm = new DBManagement();
        DomainTable domainTable = dbm.getDomain(domainId);
        // An unknown domainId leaves the form as it came in, yet the same showChangeDomain view is
        // still returned.
        if (domainTable != null)
        {
          domainForm.setDomainId(domainId);
          domainForm.setDomainBaseSearch(domainTable.getDomainBaseSearch());
          domainForm.setDomainName(domainTable.getDomainName());
          domainForm.setDomainServer(domainTable.getDomainServerAdres());
          // The form keeps the port as text, so the numeric table value is converted with
          // toString.
          domainForm.setDomainServerPort(domainTable.getDomainServerPort().toString());
          domainForm.setDomainUser(domainTable.getDomainUser());
          domainForm.setUsernameTemplate(domainTable.getUsernameTemplate());

          domainForm.setDomainSpnego(domainTable.getDomainSpnego());

          domainForm.setUsernameMapping(domainTable.getUsernameMapping());
          domainForm.setFirstnameMapping(domainTable.getFirstnameMapping());
          domainForm.setLastnameMapping(domainTable.getLastnameMapping());
          domainForm.setEmailMapping(domainTable.getEmailMapping());
          domainForm.setMemberMapping(domainTable.getMemberMapping());
          domainForm.setMemberOfMapping(domainTable.getMemberOfMapping());
          domainForm.setUserAttributeMapping(domainTable.getUserAttributeMapping());
          domainForm.setGroupAttributeMapping(domainTable.getGroupAttributeMapping());
          domainForm.setNumberMapping(domainTable.getNumberMapping());


          domainForm.setLdapOverSsl(domainTable.getLdapOverSsl());
          domainForm.setStartTLS(domainTable.getStartTLS());
        }
        return mapping.findForward("showChangeDomain");
      }
      return mapping.findForward("disconnect");
    }
    else
      return mapping.findForward("welcome");
  }


}
