/*
 * Serves paged dashboard listings for the current user, or for a named user or group when the
 * caller has full administration rights. The handler settles the acting user and the optional
 * group, checking rights before either override. It then dispatches on the type parameter.
 * "created" and "shared" fetch user dashboards and map them to DTOs before paging, while "all"
 * merges system dashboards with the available user dashboards in a single paging call. A
 * NotFullRightsException raised while handling this controller's requests becomes a 401 response
 * carrying a localized message.
 */
package com.valdador.pwfl.web.controller.api.dashboards;

import com.valdador.plugin.dashboard.SystemDashboardService;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.support.DashboardMapper;
import com.valdador.pwfl.dashboard.persistence.DashboardFinder;
import com.valdador.pwfl.dashboard.persistence.Pagination;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Controller
@RequestMapping("dashboards")
public class DashboardQueryController {
    private static final Logger log = LoggerFactory.getLogger(DashboardQueryController.class);

    private final DashboardFinder dashboardFinder;
    private final UserService userService;
    private final DashboardMapper dashboardMapper;
    private final SystemDashboardService systemDashboardService;
    private final AuthorizationHelper authorizationHelper;
    private final MessageHelperBean messageHelper;

    @RequestMapping(
            value = "query",
            method = RequestMethod.GET
    )
    @ResponseBody
    public CountedResult<DashboardDto> findDashboards(
            @RequestParam String type,
            @RequestParam(required = false) String query,
            @RequestParam(value = "user", required = false) String username,
            @RequestParam(value = "group", required = false) String groupname,
            Pagination pagination) throws GroupNotFoundException {
        // The caller is loaded with the "groups" option. An administrator's substitute user is
        // loaded the same way, so later lookups receive comparably loaded users.
        User user = userService.getUser(UserContext.current().getUser().getUserName(), "groups");
        if (StringUtils.hasText(username)) {
            // Rights are asserted before the lookup, so a non-administrator gets the rights
            // failure rather than learning whether the user exists.
            authorizationHelper.assertFullAdministrationRights(() -> {});
            user = userService.getUser(username, "groups");
            if (user == null) {
                throw new UserNotFoundException();
            }
        }
        // The group stays null unless a group name is given. After validation it only affects the
        // "all" branch, and "created" and "shared" ignore it.
        UserGroup group = null;
        if (StringUtils.hasText(groupname)) {
            authorizationHelper.assertFullAdministrationRights(() -> {});
            group = userService.getGroup(groupname);
            if (group == null) {
                throw new GroupNotFoundException();
            }
        }
        CountedResult<UserDashboard> results;
        // Type matching ignores case, so "Shared" works too. Any unrecognised value falls through
        // to an IllegalArgumentException.
        if ("created".equalsIgnoreCase(type)) {
            results = dashboardFinder.findCreatedBy(user);
        }else if("shared".equalsIgnoreCase(type)) {
            results = dashboardFinder.findSharedTo(user);
        }else if("all".equalsIgnoreCase(type)){
            CountedResult<UserDashboard> availableResults;
            // When both a user and a group are supplied, the group takes precedence for both the
            // user dashboards and the system dashboards.
            if (group != null) {
                availableResults = dashboardFinder.findAvailableTo(group);
            }else {
                availableResults = dashboardFinder.findAvailableTo(user);
            }
            List<SystemDashboard> systemDashboards = group != null ? systemDashboardService.getSystemDashboardsForGroup(group) : systemDashboardService.getSystemDashboardsForUser(user);
            // Returns directly and skips the DTO mapping below. Merging, query filtering and
            // paging all happen inside the mapper.
            return dashboardMapper.getPagedDashboards(systemDashboards, availableResults.getData(), pagination, query);
        }else{
            throw new IllegalArgumentException("Invalid query type");
        }
        // Null entries are dropped before mapping. The finder's own count is not passed on, so
        // convert pages and filters over this list alone.
        List<DashboardDto> dashboardDtos = results.getData().stream().filter(Objects::nonNull).map(dashboardMapper::fromDashboard).collect(Collectors.toList());
        return dashboardMapper.convert(dashboardDtos, pagination, query);
    }

    @ExceptionHandler(NotFullRightsException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ResponseBody
    public RestResult handleNotFullRightsException(NotFullRightsException e) {
        // The same message key is logged and returned, so the log line matches what the client
        // sees.
        log.info(messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
        return new RestResult(false, messageHelper.getMessage("Brak_uprawnien_do_wykonania_akcji"));
    }

}
