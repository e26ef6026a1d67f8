/*
 * Serves the work list page and a calendar-driven list of a user's activity assignments. execute
 * requires a signed-in session, drops the session's sequential activity cache entry and sends
 * anonymous users to their default view. Requests with "redirect=ShowCalendar.do" go to
 * getActionForwardForCalendar. Otherwise, refresh and activity-state inputs from request
 * parameters or constructor fields are copied into the session and the browser is redirected back
 * to this action; a request carrying none of them is forwarded to the list view. The calendar path
 * reads displaytag paging, export and sort parameters, queries ActivityMisc for a count and a page
 * of rows, and puts them on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.workflow.activities.ActivityMisc;
import com.talrarex.util.ActivityAssignment;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ForwardingActionForward;
import org.displaytag.util.ParamEncoder;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowWorkListAction extends Action {

	private static final Logger log = LoggerFactory.getLogger(ShowWorkListAction.class);
	private static SequentialActivityCache sequentialActivityCache = SpringContext.getBean(SequentialActivityCache.class);
	/**
	 * Set only by the two-argument constructor. With the no-argument constructor they stay false
	 * and null, so only request parameters drive the redirect step.
	 */
	private boolean refreshActivities;
	private String activityState;

	public ShowWorkListAction() {

	}

	public ShowWorkListAction(boolean refreshActivities,
			String activityState) {
		this.refreshActivities = refreshActivities;
		this.activityState = activityState;		
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		log.trace("******************** ShowWorkListAction ********************");

		HttpSession session = request.getSession(false);
		// Without a session, or after it expired, the user is sent to sign in again.
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}

		// The sequential activity cache entry of the session is dropped on every visit, before
		// any branch below.
		sequentialActivityCache.invalidate(session.getId());

		String username = (String) session.getAttribute("username");

		// Anonymous users never see the work list; they are forwarded within the server to their
		// default view.
		if (UserInfoCache.get().get(username).isAnonymous()) {
			return new ForwardingActionForward("/ShowUserDefaultView.do");
		}
		
		String redirectParameter = request.getParameter("redirect");
		if ((redirectParameter != null) && redirectParameter.equals("ShowCalendar.do")) {
		    return this.getActionForwardForCalendar(mapping, form, request, response, session);
		}

		request.setAttribute("activeTab", "ShowWorkListAction.do");
		
		// Reached when no "refreshActivities" or "activityState" value is present, either as a
		// parameter or as a field. The redirect below also lands here when its follow-up request
		// carries no such parameters.
		if (!StringUtils.isNotBlank(request.getParameter("refreshActivities")) && !refreshActivities
				&& !StringUtils.isNotBlank(request.getParameter("activityState")) && !StringUtils.isNotBlank(activityState)) {
			return mapping.findForward("userActivitiesList");
		}

		// Only the value "true", in any case, sets the session flag. A non-blank value such as
		// "no" still leads to the redirect but stores nothing.
		if ((StringUtils.isNotBlank(request.getParameter("refreshActivities"))
				&& request.getParameter("refreshActivities").equalsIgnoreCase("true"))
				|| refreshActivities) {
			session.setAttribute("refreshActivities", true);
		}

		if (StringUtils.isNotBlank(request.getParameter("activityState")) || StringUtils.isNotBlank(activityState)) {
			// A request parameter takes precedence over the constructor field.
			String activityStateValue = StringUtils.isNotBlank(request.getParameter("activityState"))
					? request.getParameter("activityState")
					: activityState;

			session.setAttribute("activityState", activityStateValue);
		}

	    	// The true argument makes Struts send a client redirect, so the session values set
	    	// above are read by the next request rather than passed as parameters.
	    	return new ActionForward("/ShowWorkListAction.do", true);
	}
	
	private ActionForward getActionForwardForCalendar(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, HttpSession session) throws BaseException{
	    
	    String sExternalClick = (String) session.getAttribute("externalClick");
        if (sExternalClick != null){
            // externalClick is cleared only when it equals "ShowWorkList", ignoring case; other
            // values stay in the session.
            if (sExternalClick.compareToIgnoreCase("ShowWorkList") == 0){
                session.setAttribute("externalClick", null);
            }
        }

        String userName = (String) session.getAttribute("username");

        boolean bExport = false;
        int iPageSize = UsersManagement.getUserDefinedPageSize(userName);
        int iMaxPageSize = 0;
        int iOffset=-1;
        int iPageNr=-1;
        int iSortColumnNr=0;
        int iSortOrderType=0;
        String sOrderBy="";
        log.debug("Assignment list starts");

        String activityDefId = request.getParameter("activityId");
        log.debug("activityDefId: " + activityDefId);
        String processDefId = request.getParameter("processKey");
        log.debug("processDefId: " + processDefId);
        String processName = request.getParameter("procName");
        log.debug("processName: " + processName);
        String sDate = request.getParameter("date");
        log.debug("date: " + sDate);

        try{
            // displaytag encodes parameter names per table id, here "task", so the page, export,
            // order and sort parameters are looked up by their encoded names.
            String pageNr=new ParamEncoder("task").encodeParameterName("p");
            log.debug("pageNr:"+pageNr);
            String sVal=request.getParameter(pageNr);
            log.debug("sVal:"+sVal);
            iPageNr = Integer.parseInt(sVal);
            // Example: page 3 with a page size of 20 gives offset 40; page 0 gives -20, which is
            // clamped to 0. A missing or non-numeric page leaves both offset and page number at
            // -1.
            iOffset = (iPageNr-1)*iPageSize;
            if(iOffset<0) iOffset=0;
        }
        catch(Exception ex){
            log.debug("Blad, Brak paging");
        }

        try{
            String exportType=new ParamEncoder("task").encodeParameterName("e");
            log.debug("exportType:"+exportType);
            String sVal=request.getParameter(exportType);
            log.debug("sVal:"+sVal);
            // Any value of the export parameter, even an empty one, switches to export mode.
            if(sVal!=null){
                bExport = true;
            }
        }
        catch(Exception ex){
            log.debug("Blad, brak exportu");
        }

        try{
            String sOrder=new ParamEncoder("task").encodeParameterName("o");
            String sSortColumnNr=new ParamEncoder("task").encodeParameterName("s");
            log.debug("sOrder:"+sOrder);
            String sOrderVal=request.getParameter(sOrder);
            String sSortColumnNrVal=request.getParameter(sSortColumnNr);
            log.debug("sOrderVal:"+sOrderVal);
            if(sOrderVal!=null){
                iSortOrderType=Integer.parseInt(sOrderVal);
                // If the order parameter is present but the column is missing or non-numeric,
                // parsing throws and the catch falls back to the defaults.
                iSortColumnNr=Integer.parseInt(sSortColumnNrVal);
            }
            else{
                // The default sort is column 3 descending, giving " ORDER BY actstarttime DESC ".
                iSortOrderType=1;
                iSortColumnNr=3;
            }
        }
        catch(Exception ex){
            iSortOrderType=1;
            iSortColumnNr=3;
            log.warn("Blad, brak sort");
        }
        // Order type 0 means no ORDER BY clause. A column outside 0 to 3 resets the type to 0 and
        // leaves sOrderBy empty. Type 2 appends ASC and type 1 DESC; any other type keeps the
        // clause without a direction.
        if(iSortOrderType!=0){
            switch (iSortColumnNr) {
            case 0:
                sOrderBy = " ORDER BY procname ";
                break;
            case 1:
                sOrderBy = " ORDER BY procdescr ";
                break;
            case 2:
                sOrderBy = " ORDER BY actname ";
                break;
            case 3:
                sOrderBy = " ORDER BY actstarttime ";
                break;
            default:
                iSortOrderType = 0;

            }
            if(iSortOrderType==2)
                sOrderBy += "ASC ";
            else if(iSortOrderType==1)
                sOrderBy += "DESC ";
        }

        List<ActivityAssignment> assignments = new ArrayList<ActivityAssignment>();
        try {
            long from = 0;

            // With no date parameter, 0 is passed as the lower bound. A non-numeric value throws
            // and skips both queries.
            if(org.apache.commons.lang.StringUtils.isNotEmpty(sDate)){
                from = Long.parseLong(sDate);
            }

            iMaxPageSize = ActivityMisc.countActivitiesAssignedToUser(userName, from, processDefId, activityDefId);
            // Export fetches every matching row in one page, with offset 0 and page size equal to
            // the count; for example, 137 rows gives a page size of 137.
            if(bExport){
                iOffset=0;
                iPageSize=iMaxPageSize;
            }
            List<Map<String, Object>> result  = ActivityMisc.getActivitiesAssignedToUser(userName, sOrderBy, iOffset, iPageSize,from, processDefId, activityDefId);

            // The list is replaced before the loop. If a row fails, for example on a null start
            // time, the rows already converted are kept and the error is only logged.
            assignments = new ArrayList<ActivityAssignment>(result.size());
            for(Map<String, Object> resultElement: result){
              String assgid  = (String) resultElement.get("activid");
              String procid  = (String) resultElement.get("procid");
              String procname  = (String) resultElement.get("procname");
              String procdescr  = (String) resultElement.get("procdescr");
              String actname  = (String) resultElement.get("actname");
              Long actstarttime  = (Long) resultElement.get("actstarttime");
              assignments.add(new ActivityAssignment(procid, procname, procdescr, assgid, actname, new Date(actstarttime.longValue()),"ShowWorkListAction.do" ));
            }
        }
        catch (Exception ex){
            // Query failures are logged and the page still renders with whatever was gathered,
            // including a count of 0 if counting failed.
            log.error(ex.getMessage(), ex);
        }
        log.debug("Assignment list complete");
        String sRealName =Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(userName);
        // Sizes are stored as strings for the view.
        request.setAttribute("iMaxPageSize",new Integer(iMaxPageSize).toString());
        request.setAttribute("iPageSize", new Integer(iPageSize).toString());
        request.setAttribute("realusername", sRealName);
        request.setAttribute("assignments", assignments);
        request.setAttribute("activeTab", "ShowWorkListAction.do");
        return mapping.findForward("assignmentList");
    }

}
