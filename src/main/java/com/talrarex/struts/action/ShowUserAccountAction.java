/*
 * Builds the user account page for a signed-in user. execute checks the session and, when the
 * optional user-account right is switched on, the user's right level. It then stores a calendar
 * flag and a sorted tab list as request attributes for the "showUserAccount" view. The tab list
 * joins fixed tabs, tabs that depend on experimental features and the calendar right, and plugin
 * menu entries from the TAB_MENU_SECTION section. A missing session or user, a failed right check
 * and any exception all end at the "welcome" forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.TabMenuData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.OrderComparator;

public class ShowUserAccountAction extends Action {

    public static final Logger log = Logger.getLogger(ShowUserAccountAction.class);
    /**
     * Section key whose plugin menu entries are appended to the account tabs.
     */
    public static final String TAB_MENU_SECTION = "system.useraccount.menu.top";

    /**
     * Looked up statically, so the Spring context must be ready before this class is first loaded.
     */
    private static final WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
    private static final Experimental experimental = SpringContext.getBean(Experimental.class);

    public ShowUserAccountAction() {
        super();
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        try {
            HttpSession session = request.getSession(false);
            if (session != null && session.getAttribute("username") != null) {
                String userName = (String) session.getAttribute("username");

                // The right check runs only when this system parameter is true; otherwise every
                // signed-in user reaches the page. Right levels other than 1 or 0 send the user to
                // "welcome".
                if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
                    int rights = Authorization.checkRight(RightTreeBuilder.builder().system().userAccount().build(), userName, false, false);
                    if (rights != 1 && rights != 0) {
                        return mapping.findForward("welcome");
                    }
                }

                // The calendar rule is evaluated here and again inside generateUserAccountMenu, so
                // the flag and the tab come from two separate right lookups.
                request.setAttribute("SHOW_CALENDAR", shouldShowCalendarTab(userName) ? "TRUE" : "FALSE");
                request.setAttribute("tabMenuItems", generateUserAccountMenu(userName));

                return mapping.findForward("showUserAccount");
            } else {
                return mapping.findForward("welcome");
            }
        } catch (Exception e) {
            // Errors are logged and turned into the "welcome" forward instead of reaching the
            // container.
            log.error(e.getMessage(), e);
            return mapping.findForward("welcome");
        }
    }

    private boolean shouldShowCalendarTab(String userName) {
        // With the new calendar feature on, the old calendar tab is hidden whatever the user's
        // right.
        if (experimental.hasFeature(ExperimentalFeature.NEW_CALENDAR)) {
            return false;
        }
        int calendarRightLevel = Authorization.CheckRight(RightTreeBuilder.builder().system().workflow().calendar().build(), userName, false);
        return calendarRightLevel == 1 || calendarRightLevel == 0;
    }

    private List<TabMenuData> generateUserAccountMenu(String userName) {
        List<TabMenuData> tabs = new ArrayList<>();

        tabs.add(new TabMenuData("viewsettings", MessageHelper.getMessage("Ustawienia_wygladu"), "/ShowViewSettings.do", 0));
        tabs.add(new TabMenuData("userinfo", MessageHelper.getMessage("Informacje_o_uzytkowniku"), "/ShowUserInfo.do", 10));
        tabs.add(new TabMenuData("delegations", MessageHelper.getMessage("Zastepstwa"), "/UserDelegations.do", 20));

        // The "userviews" tab is left out when the new search form feature is on.
        if (!experimental.hasFeature(ExperimentalFeature.NEW_SEARCH_FORM)) {
            tabs.add(new TabMenuData("userviews", MessageHelper.getMessage("Moje_widoki"), "/UserViews.do", 30));
        }

        tabs.add(new TabMenuData("reports", MessageHelper.getMessage("Raporty"), "/ReportsMgmt.do", 40));

        if (shouldShowCalendarTab(userName)) {
            tabs.add(new TabMenuData("calendar", MessageHelper.getMessage("Kalendarz"), "/UserCalendarSettings.do", 50));
        }

        tabs.add(new TabMenuData("dashboard", MessageHelper.getMessage("dashboards"), "/UserDashboardSettings.do", 60));
        tabs.add(new TabMenuData("favourites", MessageHelper.getMessage("favourites"), "/UserFavouritesSettings.do", 70));

        // Only entries whose condition holds at this moment are added. They are appended after the
        // fixed tabs but take their place through the order value they carry once the list is
        // sorted.
        for (MenuEntry entry : webFragmentsManager.getMenuEntries(TAB_MENU_SECTION)) {
            if (entry.meetsCondition()) {
                tabs.add(new TabMenuData(entry.getKey(), entry.getLabel(), entry.getLinkPath(), entry.getOrder()));
            }
        }

        // Fixed tabs use orders 0 to 70 in steps of 10, so a plugin entry with order 25 lands
        // between "delegations" and "userviews".
        OrderComparator.sort(tabs);
        return tabs;
    }
}
