/*
 * Removes a user's or a group's system-level rights from the flat rights screen and rebuilds the
 * data that screen needs. Only a logged-in user with the system admin right may do this. A full
 * deletion asks getExcludedRights for archive and workflow subtrees that the target still holds,
 * and passes them to deleteRight so those entries survive. A partial deletion removes the "system"
 * and "hidesystemdashboard" rights together with the doc-class condition protections. On success,
 * the document search cache and the target's dashboard cache are invalidated before the result
 * message is set.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteFlatSystemProtectionAction extends Action {
	
	private static Logger log = Logger.getLogger(DeleteFlatSystemProtectionAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);			
        // Here the session check comes before the rights check, so a request without a logged-in
        // user never reaches Authorization.
        if(session==null || session.getAttribute("username")==null){
            return mapping.findForward("disconnect");
        }
        String userName = (String) session.getAttribute("username");
		int rights = Authorization.checkRight(RightTreeBuilder.builder().system().admin().build(), userName, false, false);
		
		if(rights == 0)
		{
			String sDeletePartialRights = request.getParameter("deletePartialRights");
			// A blank parameter means false. Otherwise Boolean.valueOf is true only for "true" in
			// any case, so a value such as "yes" also gives a full deletion.
			boolean deletePartialRights = StringUtils.isBlank(sDeletePartialRights) ? false : Boolean.valueOf(sDeletePartialRights);
			String userId = request.getParameter("userId");
			userId = Tools.decodeJavaUTF8String(userId);
			String isGroup = request.getParameter("isGroup");
			boolean bGroup = Boolean.parseBoolean(isGroup);
			
			boolean isSuccess;
			// && short-circuits, so "hidesystemdashboard" is not deleted when the "system"
			// deletion returns false. The condition protections are deleted in both cases,
			// whatever isSuccess is.
			if (deletePartialRights) {
				isSuccess = Authorization.deleteRight("system", userId, bGroup)
						&& Authorization.deleteRight("hidesystemdashboard", userId, bGroup);
				DBManagement dbManagement = new DBManagement(request);
				dbManagement.deleteDocClassConditionProtection(userId, bGroup);
			} else {
				// In the full-deletion path, the excluded names keep the archive and workflow
				// entries the target holds. If the lookup failed, the array is empty and nothing
				// is excluded.
				String[] excludedRights = getExcludedRights(userId, bGroup);
				isSuccess = Authorization.deleteRight("system", userId, bGroup, excludedRights)
						&& Authorization.deleteRight("hidesystemdashboard", userId, bGroup);
			}
			// The flat rights list is rebuilt after the deletion, so the page shows the rights as
			// they are now.
			RightsAdminAction rightsAdminAction = new RightsAdminAction();
	    	ArrayList alSystemProtection = rightsAdminAction.GetFlatSystemRightList();
	    	
	    	Boolean showViewRights = SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT);
			request.setAttribute("showViewRights", showViewRights);

			Boolean showUserAccountRights = SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT);
			request.setAttribute("showUserAccountRights", showUserAccountRights);
			
			// The calendar right is shown when the experimental new-calendar feature is on or the
			// calendar property is set. Either one is enough.
			boolean isNewCalendarFeatureFlagEnabled = SpringContext.getBean(Experimental.class).hasFeature(ExperimentalFeature.NEW_CALENDAR);

			Boolean showCalendarRight = isNewCalendarFeatureFlagEnabled ||
					SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART);
			request.setAttribute("showCalendarRight", showCalendarRight);
			
			Boolean showStatisticsRight = SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS);
			request.setAttribute("showStatisticsRight", showStatisticsRight);
			
			// The caches are invalidated only after a successful deletion. The dashboard cache is
			// cleared only for the affected user or group.
			if(isSuccess) {
				SpringContext.getBean(DocumentSearchCache.class).invalidateAll();
				SpringContext.getBean(UserSystemDashboardCache.class).invalidateForResource(userId, bGroup);
				request.setAttribute("message", MessageHelper.getMessage("Uprawnienie_zostalo_usuniete"));
				request.setAttribute("messageType", "success");
			} else {
				// The failure message takes the decoded userId as its argument.
				request.setAttribute("message", MessageHelper.getMessage("Uprawnienie_nie_zostalo_usuniete", new Object[]{userId}));
				request.setAttribute("messageType", "error");
			}
			request.setAttribute("alSystemProtection", alSystemProtection);
			// auditSuccess mirrors isSuccess, so a partial failure is recorded as a failed audit.
			request.setAttribute("auditSuccess",isSuccess);
			return mapping.findForward("showFlatSystemProtection");
		}
		else
		{
			// Runs for any rights result other than 0.
			log.info("Nie można usuwać uprawnień z powodu braku uprawnień");
			return mapping.findForward("welcome");
		}
	}

	/**
	 * Pobiera nazwy praw dostępowych (do usunięcia), które będą wykluczone
	 * z usuwania, jeśli użytkownik (grupa) ma przyznane prawa dostępowe
	 * do wybranej sekcji, np. repozytorium.
	 *
	 * @param userId the user or group id
	 * @param isGroup the is group
	 * @return the excluded rights
	 */
	private String[] getExcludedRights(String userId, boolean isGroup)
	{
		// Collects right names to keep during a full deletion. The list stays empty when the
		// target has none of the ten checked rights.
		List<String> excludedRights = new ArrayList<String>();
		Connection connection = null;
		try {
			// One connection serves all ten checks and is closed in the finally block.
			connection = DBUtils.connectToDB();
			// The final true argument and isGroup are passed through to checkRight. Only a result
			// of exactly 1 counts as holding the right in the tests below.
			int dcRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().archive().docClasses().build(),
							userId, isGroup, true);
			int linksRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().archive().links().build(),
							userId, isGroup, true);
			int processesViewRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().view().build(),
							userId, isGroup, true);
			int processesCreateRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().create().build(),
							userId, isGroup, true);
			int processesDeleteRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().delete().build(),
							userId, isGroup, true);
			int processesStatsRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().stats().build(),
							userId, isGroup, true);
			int processesHistoryRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().history().build(),
							userId, isGroup, true);
			int processesHistoryCommentsRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().historyComments().build(),
							userId, isGroup, true);
			int processesProcessDashboardRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().processDashboard().build(),
							userId, isGroup, true);
			int processesProcessVisibilityRight =
					Authorization.checkRight(connection, RightTreeBuilder.builder().system().workflow().processes().processVisibility().build(),
							userId, isGroup, true);
			// Holding any of the ten rights keeps the root system entry, because the entries below
			// it need their parent to stay.
			if (1 == dcRight || 1 == linksRight ||
					1 == processesViewRight || 1 == processesCreateRight ||
					1 == processesDeleteRight || 1 == processesStatsRight ||
					1 == processesHistoryRight || 1 == processesHistoryCommentsRight ||
					1 == processesProcessDashboardRight || 1 == processesProcessVisibilityRight) {
				excludedRights.add(RightTreeBuilder.builder().system().build());

				// Example: if only linksRight is 1, the list becomes the system node, the archive
				// node, and the links path with a trailing "%". The docClasses entry and all
				// workflow entries are left out.
				if (1 == dcRight || 1 == linksRight) {
					excludedRights.add(RightTreeBuilder.builder().system().archive().build());
					if (1 == dcRight) {
						// Subtree entries get a trailing "%", while parent nodes are added as
						// exact names.
						excludedRights.add(RightTreeBuilder.builder().system().archive().docClasses().build() + "%");
					}
					if (1 == linksRight) {
						excludedRights.add(RightTreeBuilder.builder().system().archive().links().build() + "%");
					}
				}

				// Any one process right keeps both the workflow node and the processes node, plus
				// a "%" entry for each process right held.
				if (1 == processesViewRight || 1 == processesCreateRight ||
						1 == processesDeleteRight || 1 == processesStatsRight ||
						1 == processesHistoryRight || 1 == processesHistoryCommentsRight ||
						1 == processesProcessDashboardRight || 1 == processesProcessVisibilityRight) {
					excludedRights.add(RightTreeBuilder.builder().system().workflow().build());
					excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().build());
					
					if (1 == processesViewRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().view().build() + "%");
					}
					if (1 == processesCreateRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().create().build() + "%");
					}
					if (1 == processesDeleteRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().delete().build() + "%");
					}
					if (1 == processesStatsRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().stats().build() + "%");
					}
					if (1 == processesHistoryRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().history().build() + "%");
					}
					if (1 == processesHistoryCommentsRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().historyComments().build() + "%");
					}
					if (1 == processesProcessDashboardRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().processDashboard().build() + "%");
					}
					if (1 == processesProcessVisibilityRight) {
						excludedRights.add(RightTreeBuilder.builder().system().workflow().processes().processVisibility().build() + "%");
					}
				}

			}

		} catch (SQLException e) {
			// After an SQLException, whatever was collected before the failure is returned, often
			// nothing. The deletion then goes ahead with fewer exclusions.
			log.error(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(connection);
		}
		// Converts the list into the String array that the exclusion overload of deleteRight
		// takes.
		return excludedRights.toArray(new String[excludedRights.size()]);
	}
}
