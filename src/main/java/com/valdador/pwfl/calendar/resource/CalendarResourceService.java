/*
 * Loads single resources and builds the resource tree that a user may book. getTree reads the
 * user's shares once and then walks each requested group downward through node. node queries the
 * child groups and the resources of each group and passes a shared flag down, so sharing a group
 * opens everything beneath it.
 */
package com.valdador.pwfl.calendar.resource;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.calendar.CalendarNotFoundException;
import com.valdador.pwfl.calendar.resource.share.CalendarResourceShare;
import com.valdador.pwfl.calendar.resource.tree.CalendarResourceTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Calendar resources and the groups they are in.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class CalendarResourceService {

    private final SessionFactory sessionFactory;

    public CalendarResource getCalendarResource(Long id) {
        CalendarResource resource = sessionFactory.getCurrentSession().get(CalendarResource.class, id);
        // An unknown id raises a not-found error instead of returning null.
        if (resource == null) {
            throw new CalendarNotFoundException("resource", id);
        }
        return resource;
    }

    /**
     * The groups with their groups and the resources that the user may book: those shared with the
     * user or the user's groups, directly or through a group they are in (an administrator may book
     * all). Inactive resources are left out but those allowed.
     */
    public List<CalendarResourceTreeNode> getTree(List<Long> resourceGroupsIds, String userName, List<Long> allowedInactiveResources) {
        Session session = sessionFactory.getCurrentSession();
        // Matches shares that name the user directly or any group the user belongs to.
        List<CalendarResourceShare> shares = session.createQuery("from CalendarResourceShare s where s.username = :userName"
                        + " or s.group in (select g.name from User u join u.groups g where u.userName = :userName)",
                CalendarResourceShare.class).setParameter("userName", userName).list();
        // A share can leave one of its two ids null, so these sets may hold null.
        Set<Long> sharedGroups = shares.stream().map(CalendarResourceShare::getResourceGroupId).collect(Collectors.toSet());
        Set<Long> sharedResources = shares.stream().map(CalendarResourceShare::getResourceId).collect(Collectors.toSet());
        boolean admin = Authorization.checkIsUserAdmin(userName);
        List<CalendarResourceTreeNode> tree = new ArrayList<>();
        // The tree keeps the order of the requested ids, and ids with no group behind them are
        // skipped silently.
        for (Long groupId : resourceGroupsIds) {
            CalendarResourceGroup group = session.get(CalendarResourceGroup.class, groupId);
            if (group != null) {
                // Example: if group 5 is shared and its child 7 is not, every resource under 7
                // still passes, because the flag only turns on while going down.
                tree.add(node(session, group, admin || sharedGroups.contains(groupId), sharedGroups, sharedResources,
                        allowedInactiveResources == null ? List.of() : allowedInactiveResources));
            }
        }
        return tree;
    }

    private CalendarResourceTreeNode node(Session session, CalendarResourceGroup group, boolean shared, Set<Long> sharedGroups,
                                          Set<Long> sharedResources, List<Long> allowedInactive) {
        CalendarResourceTreeNode node = new CalendarResourceTreeNode(group.getId(), group.getName(), true);
        // Child groups come first, sorted by name, and each is added even when nothing inside it
        // passes the filter.
        session.createQuery("from CalendarResourceGroup where parentResourceGroupId = :id order by name", CalendarResourceGroup.class)
                .setParameter("id", group.getId()).list()
                .forEach(child -> node.getChildren().add(node(session, child, shared || sharedGroups.contains(child.getId()),
                        sharedGroups, sharedResources, allowedInactive)));
        // A resource passes if a group above it was shared or the resource was shared alone, and
        // it is active or listed in allowedInactive. Example: an inactive resource 9 shows only
        // when 9 is in that list.
        session.createQuery("from CalendarResource where resourceGroupId = :id order by name", CalendarResource.class)
                .setParameter("id", group.getId()).list().stream()
                .filter(resource -> (shared || sharedResources.contains(resource.getId()))
                        && (resource.isActive() || allowedInactive.contains(resource.getId())))
                .forEach(resource -> node.getChildren().add(new CalendarResourceTreeNode(resource.getId(), resource.getName(), false)));
        return node;
    }
}
