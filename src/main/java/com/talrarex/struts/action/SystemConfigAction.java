/*
 * Builds the tab menu of the system configuration page. execute only checks that the session holds
 * a user name; if so, it stores the tabs under "tabMenuItems" and forwards to "showSystemConfig",
 * otherwise it forwards to "welcome". The tab list mixes fixed tabs, tabs gated by experimental
 * features, system parameters or the server mode, and the plugin menu entries of the section named
 * by TAB_MENU_SECTION. The list is then sorted by order. Collaborators are fetched from the Spring
 * context in the constructor, once per action instance.
 */
package com.talrarex.struts.action;

import com.talrarex.util.TabMenuData;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.config.tomcat.ServerMode;
import com.valdador.pwfl.config.tomcat.TomcatService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.OrderComparator;

public class SystemConfigAction extends Action {

    /**
     * Section key whose plugin menu entries are added to the configuration tabs.
     */
    private final String TAB_MENU_SECTION = "system.administration.systemconfig.menu";

    private WebFragmentsManager webFragmentsManager;
    private final TomcatService tomcatService;
    private final Experimental experimental;

    /**
     * Bean lookups happen here, so constructing the action requires a started Spring context.
     */
    public SystemConfigAction() {
        webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);
        this.tomcatService = SpringContext.getBean(TomcatService.class);
        this.experimental = SpringContext.getBean(Experimental.class);
    }

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        HttpSession session = request.getSession(false);

        // No right check is made here; any session with a user name gets the menu.
        if (session != null && session.getAttribute("username") != null) {
            request.setAttribute("tabMenuItems", generateSystemConfigMenu());
            return mapping.findForward("showSystemConfig");
        } else {
            return mapping.findForward("welcome");
        }
    }

    /**
     * Order values mostly step by 10 from 5, with slots kept for optional tabs, so a tab's
     * position is the same whether or not its neighbours are shown.
     */
    private List<TabMenuData> generateSystemConfigMenu() {
        List<TabMenuData> tabs = new ArrayList<>();

        // The maintenance-mode flag is read through ExperimentalConfiguration's static instance,
        // not through the experimental field used for the calendar tabs.
        if (ExperimentalConfiguration.getExperimentalInstance().hasFeature(ExperimentalFeature.MAINTENANCE_MODE)) {
            tabs.add(new TabMenuData("server", MessageHelper.getMessage("Serwer"), "/ServerManagement.do", 0));
        }

        tabs.add(new TabMenuData("ldap", MessageHelper.getMessage("Serwery_LDAP"), "/Domains.do", 5));

        // The external database tab depends on a system parameter read on each call, so a change
        // shows on the next page load.
        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_EXTERNAL_DATABASE_CART)) {
            tabs.add(new TabMenuData("externaldb", MessageHelper.getMessage("Zewnetrzna_baza_danych"), "/ExternalDB.do", 15));
        }

        // The scheduled tasks tab is shown only when this server instance runs in MASTER mode.
        if (tomcatService.getTomcatInstanceParameters().getServerMode() == ServerMode.MASTER) {
            tabs.add(new TabMenuData("scheduledtasks", MessageHelper.getMessage("Zaplanowane_zadania"), "/ScheduledTasks.do", 25));
        }

        if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_MODULES_TAB)) {
            tabs.add(new TabMenuData("modules", MessageHelper.getMessage("Moduly"), "/PluginsConfiguration.do", 35));
        }

        tabs.add(new TabMenuData("pluginmanager", MessageHelper.getMessage("Wtyczki"), "/PluginManager.do", 45));
        tabs.add(new TabMenuData("usernotifications", MessageHelper.getMessage("Powiadomienia_uzytkownikow"), "/UserNotificationConfiguration.do", 55));
        tabs.add(new TabMenuData("systemparameters", MessageHelper.getMessage("Parametry_systemu"), "/SystemParametersConfiguration.do", 65));
        tabs.add(new TabMenuData("certificates", MessageHelper.getMessage("Certyfikaty"), "/Certificates.do", 70));
        tabs.add(new TabMenuData("passwordpolicy", MessageHelper.getMessage("Polityka_hasel"), "/PasswordPolicy.do", 75));
        tabs.add(new TabMenuData("dataSource", MessageHelper.getMessage("Zrodla_danych"), "/DataSourceManager.do", 85));
        tabs.add(new TabMenuData("globalUserSettings", MessageHelper.getMessage("Ustawienia_uzytkownikow"), "/GlobalUserSettings.do", 95));
        tabs.add(new TabMenuData("configTransfer", MessageHelper.getMessage("CONFIG_TRANSFER"), "/ConfigTransfer.do", 105));
        tabs.add(new TabMenuData("logsAdministration", MessageHelper.getMessage("Log_Administration"), "/LogsAdministration.do", 115));
        tabs.add(new TabMenuData("emailconfiguration", MessageHelper.getMessage("Konfiguracja_skrzynek_pocztowych"), "/EmailConfiguration.do", 125));
        tabs.add(new TabMenuData("translations", MessageHelper.getMessage("Translations"), "/Translations.do", 135));
        tabs.add(new TabMenuData("dashboardAdministration", MessageHelper.getMessage("dashboards"), "/DashboardAdministration.do", 145));
        tabs.add(new TabMenuData("systemmessages", MessageHelper.getMessage("Komunikaty"), "/SystemMessages.do", 155));
        tabs.add(new TabMenuData("authenticationManagement", MessageHelper.getMessage("Poswiadczenia"), "/AuthenticationManagement.do", 165));
        tabs.add(new TabMenuData("applicationManagement", MessageHelper.getMessage("Aplikacje"), "/ApplicationManagement.do", 175));

        // Both calendar tabs depend on the same feature. The user account page hides its old
        // calendar tab under this feature.
        if (experimental.hasFeature(ExperimentalFeature.NEW_CALENDAR)) {
            tabs.add(new TabMenuData("calendarAdministration", MessageHelper.getMessage("Kalendarz"), "/CalendarAdministration.do", 185));
            tabs.add(new TabMenuData("calendarResources", MessageHelper.getMessage("Zasoby_kalendarza"), "/CalendarResources.do", 195));
        }

        // Entries that fail their condition are dropped. The rest join the built-in tabs and are
        // placed by their order; for example, order 50 falls between the tabs at 45 and 55.
        for (MenuEntry entry : webFragmentsManager.getMenuEntries(TAB_MENU_SECTION)) {
            if (entry.meetsCondition()) {
                tabs.add(new TabMenuData(entry.getKey(), entry.getLabel(), entry.getLinkPath(), entry.getOrder()));
            }
        }

        OrderComparator.sort(tabs);
        return tabs;
    }
}
