/*
 * Lists every domain for a user whose right check on the system admin node returns 0. The domains
 * are stored as request attribute alDomains, and the internal parameter picks which of two views
 * to forward to; every other user is sent to welcome.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DomainsAction extends Action
{

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception
  {
    String userName = (String)request.getSession().getAttribute("username");
    // Only a result of 0 grants access; any other value falls through to the welcome forward.
    int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
    if (rights == 0)
    {
      DBManagement dbm = new DBManagement();
      ArrayList alDomains = dbm.GetAllDomains();
      request.setAttribute("alDomains", alDomains);

      // Boolean.valueOf is true only for "true" in any letter case, so a missing or different
      // value selects showDomains.
      boolean internal = Boolean.valueOf(request.getParameter("internal"));
      if (internal)
        return mapping.findForward("showNewDomains");

      return mapping.findForward("showDomains");
    }
    else
      return mapping.findForward("welcome");
  }
}
