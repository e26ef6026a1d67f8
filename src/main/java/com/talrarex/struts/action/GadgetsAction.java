/*
 * Prepares one dashboard gadget for rendering in the gadget body view. The system parameter picks
 * the lookup: either a system dashboard gadget found by string id for the current user, or an
 * ordinary gadget fetched by numeric id from DashboardService. Either way the gadget object, its
 * JSON form built from GadgetDto, the url parameter and the id are put on the request. A formatted
 * start timestamp is added for auditing before forwarding to showGadgetBody.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.web.GadgetViewController;
import com.valdador.plugin.dashboard.web.support.dto.GadgetDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.dashboard.exception.GadgetNotFoundException;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;
import com.valdador.pwfl.util.SpringContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GadgetsAction extends Action {

  /**
   * Created once per action instance and only used for serialization, so calls share it without
   * ever reconfiguring it.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
      throws JsonProcessingException {
    if (Boolean.valueOf(request.getParameter("system"))){
      String gadgetId = request.getParameter("gadget");
      String url = request.getParameter("url");
      // The current user's name comes from UserContext and is resolved to a full User through
      // UserService before the gadget lookup.
      User user = SpringContext.getBean(UserService.class).getUser(UserContext.current().getUser().getUserName());
      Optional<SystemDashboardGadget> gadgetOptional = SpringContext.getBean(SystemDashboardService.class).findGadgetForUser(user,gadgetId);
      if (!gadgetOptional.isPresent()){
        throw new GadgetNotFoundException(gadgetId);
      }
      SystemDashboardGadget gadget = gadgetOptional.get();
      request.setAttribute(GadgetViewController.GADGET_ATTRIBUTE, gadget);
      request.setAttribute("gadget", mapper.writeValueAsString(GadgetDto.create(gadget)));
      request.setAttribute("gadgetUrl", url);
      request.setAttribute("gadgetId",gadgetId);
    }else{
      // Long.valueOf throws NumberFormatException for a missing or non-numeric gadget parameter,
      // which ends the request before any lookup.
      Long gadget = Long.valueOf(request.getParameter("gadget"));
      String url = request.getParameter("url");
      Gadget instance = SpringContext.getBean(DashboardService.class).getGadget(gadget);
      if (instance == null){
        throw new IllegalStateException("Gadget does not exists anymore");
      }
      request.setAttribute(GadgetViewController.GADGET_ATTRIBUTE, instance);
      request.setAttribute("gadget", mapper.writeValueAsString(GadgetDto.create(instance)));
      request.setAttribute("gadgetUrl", url);
      // gadgetId holds a Long here but a String in the system branch, so views reading it get
      // different types.
      request.setAttribute("gadgetId",gadget);
    }

    request.setAttribute("auditStartDate", getCurrentDate());

    return mapping.findForward("showGadgetBody");
  }
        
  private String getCurrentDate() {
    // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
    // state; the pattern yields local time with milliseconds and a numeric offset such as +0100.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    dateFormat.setTimeZone(TimeZone.getDefault());
    return dateFormat.format(new Date());
  }

}
