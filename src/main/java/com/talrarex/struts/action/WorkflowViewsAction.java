/*
 * Chooses the workflow views page. It forwards to "newWorkflowViews" when the new search form
 * feature is on, otherwise to "workflowViews".
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class WorkflowViewsAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The bean is looked up on every request rather than kept in a field.
		Experimental experimental = SpringContext.getBean(Experimental.class);
		if (experimental.hasFeature(ExperimentalFeature.NEW_SEARCH_FORM)) {
			return mapping.findForward("newWorkflowViews");
		}
		return mapping.findForward("workflowViews");
	}

}
