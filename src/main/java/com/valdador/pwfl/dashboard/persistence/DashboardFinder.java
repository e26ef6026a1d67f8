/*
 * Queries user dashboards with HQL, ordered by name. It finds the dashboards a user owns, those
 * shared with the user directly or through one of the user's groups, both of these together, or
 * those shared with a group. Each result is wrapped in a CountedResult whose count is the size of
 * the list.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users' dashboards by who made them and whom they are shared with.
 */
@Component
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class DashboardFinder {

    /**
     * A dashboard counts as shared when the user's name is in sharedUsers, or when a group of that
     * user has its name in sharedGroups. The text starts with a space so that it can follow "or".
     */
    private static final String SHARED_TO = " :userName member of d.sharedUsers or exists (select g from User u join u.groups g"
            + " where u.userName = :userName and g.name member of d.sharedGroups)";

    private final SessionFactory sessionFactory;

    public CountedResult<UserDashboard> findCreatedBy(User user) {
        return find("o.userName = :userName", user.getUserName());
    }

    public CountedResult<UserDashboard> findSharedTo(User user) {
        return find(SHARED_TO, user.getUserName());
    }

    public CountedResult<UserDashboard> findAvailableTo(User user) {
        return find("o.userName = :userName or" + SHARED_TO, user.getUserName());
    }

    public CountedResult<UserDashboard> findAvailableTo(UserGroup group) {
        List<UserDashboard> dashboards = sessionFactory.getCurrentSession()
                .createQuery("from UserDashboard d where :groupName member of d.sharedGroups order by d.name", UserDashboard.class)
                .setParameter("groupName", group.getName()).list();
        return new CountedResult<>(dashboards.size(), dashboards);
    }

    /**
     * The left join keeps dashboards that have no owner, so shared ones are still found.
     * Conditions use the owner alias o and the :userName parameter.
     */
    private CountedResult<UserDashboard> find(String condition, String userName) {
        List<UserDashboard> dashboards = sessionFactory.getCurrentSession()
                .createQuery("select d from UserDashboard d left join d.owner o where " + condition + " order by d.name", UserDashboard.class)
                .setParameter("userName", userName).list();
        return new CountedResult<>(dashboards.size(), dashboards);
    }
}
