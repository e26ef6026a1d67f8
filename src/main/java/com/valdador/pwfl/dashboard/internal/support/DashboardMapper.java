/*
 * Turns dashboards into DashboardDto rows and pages them. System and user dashboards are merged
 * into one list, filtered by a name query, and then cut to the requested page by Paginator.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.persistence.Pagination;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;

import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Dashboards as the lists show them.
 */
@Component
public class DashboardMapper {

    public DashboardDto fromDashboard(Dashboard dashboard) {
        // The id becomes text, and system marks a SystemDashboard. owner is the user name only for
        // a UserDashboard that has an owner, and null otherwise. gadgetsCount is the length of the
        // gadget array.
        return DashboardDto.builder()
                .id(String.valueOf(dashboard.getId()))
                .name(dashboard.getName())
                .description(dashboard.getDescription())
                .system(dashboard instanceof SystemDashboard)
                .owner(dashboard instanceof UserDashboard userDashboard && userDashboard.getOwner() != null
                        ? userDashboard.getOwner().getUserName() : null)
                .defaultDashboard(dashboard.isDefaultDashboard())
                .gadgetsCount(dashboard.getGadgets().length)
                .build();
    }

    /**
     * The system dashboards, then the users' ones, whose names hold the query.
     */
    public CountedResult<DashboardDto> getPagedDashboards(List<SystemDashboard> systemDashboards, List<UserDashboard> userDashboards,
                                                          Pagination pagination, String query) {
        // System dashboards keep their order and come before the user dashboards, so page offsets
        // count through both lists.
        return convert(Stream.concat(systemDashboards.stream(), userDashboards.stream()).map(this::fromDashboard).toList(),
                pagination, query);
    }

    /**
     * The page of the dashboards whose names hold the query, ignoring case.
     */
    public CountedResult<DashboardDto> convert(List<DashboardDto> dashboards, Pagination pagination, String query) {
        // A blank or null query keeps every dashboard. Otherwise the match ignores case, so
        // "sales" matches "Q1 Sales".
        List<DashboardDto> found = dashboards.stream()
                .filter(dashboard -> StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(dashboard.getName(), query))
                .toList();
        // Start and limit are passed to Paginator as given, even when they are null.
        return Paginator.forAll(found).viewPageByOffset(pagination.getStart(), pagination.getLimit());
    }
}
