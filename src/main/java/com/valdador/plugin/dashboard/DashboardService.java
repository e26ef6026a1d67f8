package com.valdador.plugin.dashboard;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.dashboard.exception.UnauthorizedException;
import com.valdador.pwfl.dashboard.internal.UserDashboard;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users' dashboards and their gadgets.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class DashboardService {

    private final SessionFactory sessionFactory;

    /**
     * The user dashboard of that id, or null.
     */
    @Transactional(readOnly = true)
    public Dashboard getDashboard(Long id) {
        return sessionFactory.getCurrentSession().get(UserDashboard.class, id);
    }

    /**
     * The gadget of that id on a user dashboard, or null.
     */
    @Transactional(readOnly = true)
    public Gadget getGadget(Long id) {
        Gadget gadget = sessionFactory.getCurrentSession().get(Gadget.class, id);
        return gadget != null && gadget.getDashboard() instanceof UserDashboard ? gadget : null;
    }

    /**
     * The dashboard that anonymous users see, or null.
     */
    @Transactional(readOnly = true)
    public Dashboard getDefaultDashboard() {
        return sessionFactory.getCurrentSession().createQuery("from Dashboard where defaultDashboard = true order by id", Dashboard.class)
                .setMaxResults(1).uniqueResult();
    }

    /**
     * Stores the dashboard with its gadgets.
     *
     * @throws UnauthorizedException unless the signed-in user owns it
     */
    public void updateDashboard(Dashboard dashboard) throws UnauthorizedException {
        if (!(dashboard instanceof UserDashboard userDashboard) || userDashboard.getOwner() == null
                || !userDashboard.getOwner().getUserName().equals(UserContext.current().getUser().getUserName())) {
            throw new UnauthorizedException();
        }
        sessionFactory.getCurrentSession().merge(dashboard);
    }
}
