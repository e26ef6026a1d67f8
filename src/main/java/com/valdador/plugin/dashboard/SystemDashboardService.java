/*
 * Lists system dashboards per user or per group. It loads them all, ordered by name, and keeps
 * those whose id passes a right check named by HIDE plus the id. Per-user id lists go through
 * userSystemDashboardCache under the user name, while group lists are computed on every call.
 * Gadget lookups first require the gadget's dashboard to be among the user's, then lay the user's
 * own property rows over the shared values on a separate copy. Saving replaces all of that user's
 * rows for the gadget.
 */
package com.valdador.plugin.dashboard;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboardGadget;
import com.valdador.pwfl.dashboard.internal.SystemGadgetUserProperty;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * System dashboards: each user sees those not hidden from them by the right
 * "hidesystemdashboard.{id}", and may set their own values of the gadgets' properties.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class SystemDashboardService {

    private static final String HIDE = "hidesystemdashboard.";

    private final SessionFactory sessionFactory;
    private final UserSystemDashboardCache userSystemDashboardCache;

    @Transactional(readOnly = true)
    public List<SystemDashboard> getSystemDashboardsForUser(User user) {
        // The cache key is the user name alone, with visibleTo passed as the loader. The
        // dashboards themselves are queried afresh, so the cached ids only select among the
        // current rows.
        List<Long> visible = userSystemDashboardCache.get(user.getUserName(), () -> visibleTo(user.getUserName(), false));
        return all().stream().filter(dashboard -> visible.contains(dashboard.getId())).toList();
    }

    @Transactional(readOnly = true)
    public List<SystemDashboard> getSystemDashboardsForGroup(UserGroup group) {
        List<Long> visible = visibleTo(group.getName(), true);
        return all().stream().filter(dashboard -> visible.contains(dashboard.getId())).toList();
    }

    /**
     * The system dashboard of that id if the user sees it, or null.
     */
    @Transactional(readOnly = true)
    public SystemDashboard getSystemDashboardForUser(String id, User user) {
        // Matches on the id's text: "42" finds dashboard 42, while "042" or " 42" find nothing and
        // give null.
        return getSystemDashboardsForUser(user).stream().filter(dashboard -> dashboard.getId().toString().equals(id))
                .findFirst().orElse(null);
    }

    /**
     * The gadget of a system dashboard that the user sees, with the user's own property values.
     */
    @Transactional(readOnly = true)
    public Optional<SystemDashboardGadget> findGadgetForUser(User user, String gadgetId) {
        Session session = sessionFactory.getCurrentSession();
        // An id that is not all digits gives no gadget without any query. An all-digit id too
        // large for a long, such as twenty nines, makes Long.valueOf throw NumberFormatException.
        SystemDashboardGadget stored = gadgetId.matches("\\d+") ? session.get(SystemDashboardGadget.class, Long.valueOf(gadgetId)) : null;
        if (stored == null || getSystemDashboardForUser(stored.getDashboard().getId().toString(), user) == null) {
            return Optional.empty();
        }
        SystemDashboardGadget gadget = new SystemDashboardGadget();
        // Properties are excluded because copyProperties would hand over the same map object, and
        // the user's values put into it below would then land in the loaded gadget.
        BeanUtils.copyProperties(stored, gadget, "properties");
        gadget.getProperties().putAll(stored.getProperties());
        // Applied after the shared values, so a user's row replaces the value of the same name:
        // shared {title=Sales} with own {title=Mine} gives {title=Mine}.
        ownProperties(session, stored.getId(), user).forEach(property ->
                gadget.getProperties().put(property.getPropertyName(), new GadgetProperty(property.getPropertyValue())));
        return Optional.of(gadget);
    }

    /**
     * Keeps the gadget's property values as the user's own.
     */
    public void updateSystemGadgetProperties(User user, SystemDashboardGadget gadget) {
        Session session = sessionFactory.getCurrentSession();
        // All of the user's earlier rows are removed first, so a property missing from the given
        // map keeps no own value afterwards.
        ownProperties(session, gadget.getId(), user).forEach(session::remove);
        gadget.getProperties().forEach((name, property) ->
                session.persist(new SystemGadgetUserProperty(gadget.getId(), user.getUserName(), name, property.getValue())));
    }

    private List<SystemDashboard> all() {
        return sessionFactory.getCurrentSession().createQuery("from SystemDashboard order by name", SystemDashboard.class).list();
    }

    private List<Long> visibleTo(String name, boolean group) {
        // Keeps an id only when checkRight for HIDE plus that id returns anything other than 0.
        return all().stream().map(Dashboard::getId)
                .filter(id -> Authorization.checkRight(HIDE + id, name, group, false) != 0).toList();
    }

    private static List<SystemGadgetUserProperty> ownProperties(Session session, Long gadgetId, User user) {
        return session.createQuery("from SystemGadgetUserProperty where gadgetId = :gadgetId and userName = :userName",
                        SystemGadgetUserProperty.class)
                .setParameter("gadgetId", gadgetId)
                .setParameter("userName", user.getUserName())
                .list();
    }
}
