/*
 * Picks the page a user lands on after login or at the application root and answers with a
 * redirect to it. The target comes from the user's stored default-view setting, and anonymous
 * users are first narrowed to the views they may open. Most named views also need a system right
 * checked through Authorization.CheckRight, and numbered views (docclass_, link_, myview_) also
 * look up their target object. Any other non-empty value is treated as a plugin module key. When
 * no branch produces a redirect, the request is forwarded to the task list.
 */
package com.valdador.pwfl.webapp.controllers;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.DefaultView;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;

import java.beans.ConstructorProperties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Wyswietla domyslny widok uzytkownika po zalogowaniu
 */
@Controller
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"moduleAccessor", "documentClassService", "linkService", "experimental", "dashboardService"}))
public class ShowUserDefaultViewController {
    private static final Logger log = LoggerFactory.getLogger(ShowUserDefaultViewController.class);
    private final ModuleAccessor moduleAccessor;
    private final DocumentClassService documentClassService;
    private final LinkService linkService;
    private final Experimental experimental;
    private final DashboardService dashboardService;

    // The root path also receives the redirect that the MVC configuration issues when no handler
    // matches.
    @RequestMapping(value = {"/", "/default.do", "/ShowUserDefaultView.do"})
    public String execute(HttpServletRequest request, HttpSession session) throws Exception {
        String username = (String) session.getAttribute("username");
        String sMain = request.getParameter("main");
        // Any main parameter, even an empty one, clears the stored search filter, paging, sort and
        // view state.
        if (sMain != null) {
            session.setAttribute("m_bFilterSearch", null);
            session.setAttribute("filterVariableListForm", null);
            session.setAttribute("iOffset", null);
            session.setAttribute("iSortOrderType", null);
            session.setAttribute("sSortColumnName", null);
            session.setAttribute("advanceSearchBean", null);
            session.setAttribute("viewName", null);
        }
        log.info("Pobieramy widok domyślny:");
        // Only the myview_ branch uses this, to check that the user may see the saved view.
        DBManagement dbm = new DBManagement();
        String defaultView = ServiceFactory.getUserSettingsService().getSetting(username, UserSettingsService.UserSetting.DEFAULT_VIEW);

        // Null when the cache holds no entry for the user, in which case the user is treated as
        // not anonymous.
        UserInfo userInfo = UserInfoCache.get().get(username);

        // An empty string matches none of the branches below and so ends at the final forward to
        // the task list.
        if (defaultView == null) {
            // brak ustawienia: anonimowy dostaje dashboard, pozostali widok zadan
            if (userInfo != null && userInfo.isAnonymous()) {
                defaultView = "dashboard";
            } else {
                defaultView = "";
            }
        }
        log.info("Widok domyślny:" + defaultView);

        // Anonymous users keep only createprocess, myviews, a myview_ entry, or dashboard when a
        // default dashboard exists; any other value becomes dashboard if one exists, else myviews.
        // Example: an anonymous user set to archive with no default dashboard ends at
        // /WorkflowViews.do.
        if (userInfo != null && userInfo.isAnonymous()) {
            Dashboard defaultDashboard = dashboardService.getDefaultDashboard();
            if (defaultView.equals("dashboard") && defaultDashboard == null) {
                defaultView = "myviews";
                log.info("Następuje przekierowanie użytkownika anonimowego na widok: " + defaultView);
            } else if (!(defaultView.equals("createprocess") || defaultView.equals("myviews") || defaultView.startsWith("myview_"))) {
                if (defaultDashboard != null) {
                    defaultView = "dashboard";
                } else {
                    defaultView = "myviews";
                }
                log.info("Następuje przekierowanie użytkownika anonimowego na widok: " + defaultView);
            }
        }

        // Each right check below redirects only when CheckRight returns 1 or 0; any other result
        // falls through to the final forward.
        if (defaultView.compareTo("dashboard") == 0) {
            return "redirect:/UserDashboard.do";
        } else if (defaultView.compareTo("admin") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().admin().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                return "redirect:/Admin.do";
            }
        } else if (defaultView.compareTo("task") == 0) {
            // The task view asks the work list to reload activities and to show only open ones.
            return "redirect:/ShowWorkListAction.do?refreshActivities=true&activityState=" + OpenUserActivityState.OPEN.getValue();
        } else if (defaultView.compareTo("createprocess") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().workflow().processes().create().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                return "redirect:/ViewProcessesToStart.do";
            }
        } else if (defaultView.compareTo("archive") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                return "redirect:/ShowArchiveViews.do";
            }
        } else if (defaultView.compareTo("docclasses") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                return "redirect:/ShowArchiveViews.do";
            }
        } else if (defaultView.startsWith("docclass_")) {
            // For docclass_42 the split gives docclass and 42; the second part is both the custom
            // right key and the class id, and a non-numeric id makes Long.valueOf throw
            // NumberFormatException out of this method.
            String sId[] = defaultView.split("_");
            if (sId.length > 0) {
                int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(sId[1]).build(), username, false);
                if (iRes == 1 || iRes == 0) {
                    DocumentClass documentClass = documentClassService.get(Long.valueOf(sId[1]));
                    if (documentClass != null) {
                        // The newDocumentSearchResults feature chooses the newer search results
                        // page over the index search form.
                        if (experimental.hasFeature("newDocumentSearchResults")) {
                            return "redirect:/documents/classes/" + documentClass.getId() + "/search/result.do";
                        }

                        return "redirect:/ShowIndexesForArchiveSearch.do?docclassId=" + documentClass.getId();
                    } else {
                        // A missing class is only logged; the request then falls through to the
                        // final forward.
                        log.info("Nie znaleziono klasy dokumentów do wyświetlenia o id: " + sId[1]);
                    }
                }
            }
        } else if (defaultView.compareTo("links") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().links().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                return "redirect:/ShowArchiveViews.do?tab=DOCUMENT_LINKS";
            }
        } else if (defaultView.startsWith("link_")) {
            // Same id parsing as for docclass_: link_7 yields the custom link right key 7 and link
            // id 7.
            String sId[] = defaultView.split("_");
            if (sId.length > 0) {
                int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().links().custom(sId[1]).build(), username, false);
                if (iRes == 1 || iRes == 0) {
                    Link link = linkService.get(Long.valueOf(sId[1]));
                    if (link != null) {
                        if (experimental.hasFeature("newDocumentSearchResults")) {
                            return "redirect:/documents/links/" + link.getId() + "/search/result.do";
                        }

                        return "redirect:/ShowIndexesForLinkSearch.do?linkId=" + link.getId();
                    }
                }
                // Logged both when the right check fails and when no link has this id.
                log.info("Nie znaleziono zestawu dokumentów do wyświetlenia o id: " + sId[1]);
            }
        } else if (defaultView.compareTo("calendar") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().workflow().calendar().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                boolean newCalendarFeatureFlagEnabled = experimental.hasFeature(ExperimentalFeature.NEW_CALENDAR);
                // Both calendar entries check the same right; the NEW_CALENDAR feature decides
                // between the new and the old calendar page.
                return newCalendarFeatureFlagEnabled ? "redirect:/Calendar.do" : "redirect:/ShowCalendar.do";
            }
        } else if (defaultView.compareTo("searchprocess") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().workflow().processes().view().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                return "redirect:/SearchForm.do";
            }
        } else if (defaultView.compareTo("stats") == 0) {
            int iRes = Authorization.CheckRight(RightTreeBuilder.builder().system().workflow().processes().stats().build(), username, false);
            if (iRes == 1 || iRes == 0) {
                return "redirect:/StatsForm.do";
            }
        } else if (defaultView.compareTo("myviews") == 0) {
            return "redirect:/WorkflowViews.do";
        } else if (defaultView.startsWith("myview_")) {
            String sId[] = defaultView.split("_");
            // The user's access to the saved view and the view's existence must both hold before
            // redirecting.
            if (sId.length > 0 && dbm.CheckUserSearchViews(username, sId[1])) {
                String viewId = sId[1];
                UserSearchViewTable userSearchViewTable = CoreTools.getUserSearchView(viewId);
                if (userSearchViewTable != null) {
                    // A fresh random searchId is generated for each redirect, so no two redirects
                    // share one.
                    String redirectUrl = String.format("NewAdvanceProcessSearchView.do?viewId=%s&searchId=%s", viewId, UUID.randomUUID());
                    return "redirect:/" + redirectUrl;
                }
                log.info("Nie znaleziono widoku do wyświetlenia o id: " + viewId);
            }
        } else if (!StringUtils.isEmpty(defaultView)) {
            // Any other non-empty value is taken as the key of a DefaultView plugin module; an
            // unknown key gives null and falls through.
            com.valdador.plugin.framework.Module<DefaultView> module = moduleAccessor.getModule(defaultView, DefaultView.class);

            if (module != null) {
                // The calendar plugin is swapped for the built-in /Calendar.do page when the
                // NEW_CALENDAR feature is on; other modules redirect to their own URL after a
                // leading slash.
                boolean isCalendarPlugin = module.getPlugin() != null &&
                        module.getPlugin().getKey().equalsIgnoreCase("com.valdador.plugin-calendar");
                boolean newCalendarFeatureFlagEnabled = experimental.hasFeature(ExperimentalFeature.NEW_CALENDAR);
                return isCalendarPlugin && newCalendarFeatureFlagEnabled ?
                        "redirect:/Calendar.do"
                        : "redirect:/" + module.getObject().getUrl();
            }
        }

        //jesli nic z powyzszego nie zadziala to dajmy dostep do zadan
        return "forward:/ShowWorkListAction.do";
    }
}
