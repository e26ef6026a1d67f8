/*
 * Stores and removes the grants that let users or groups book resources; writes run in the
 * class-level transaction and reads are marked read-only. Creation requires exactly one grantee
 * and exactly one target per share. Deletion goes through the lookup, so an unknown id fails the
 * same way in both.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.calendar.CalendarNotFoundException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Who may book which resources.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class CalendarResourceShareService {

    private final SessionFactory sessionFactory;

    @Transactional(readOnly = true)
    public List<CalendarResourceShare> getCalendarResourceShares() {
        return sessionFactory.getCurrentSession().createQuery("from CalendarResourceShare order by id", CalendarResourceShare.class).list();
    }

    @Transactional(readOnly = true)
    public CalendarResourceShare getCalendarResourceShare(Long id) {
        CalendarResourceShare share = sessionFactory.getCurrentSession().get(CalendarResourceShare.class, id);
        if (share == null) {
            throw new CalendarNotFoundException("resource share", id);
        }
        return share;
    }

    /**
     * @throws ServiceException unless the share names a user or a group, and a resource or a group
     */
    public CalendarResourceShare createCalendarResourceShare(CalendarResourceShare share) {
        // Each side compares two null checks, and equal results mean both values are set or both
        // are empty. Example: a set username with a null group gives false == true and passes,
        // while both null gives true == true and fails.
        if ((share.getUsername() == null) == (share.getGroup() == null)
                || (share.getResourceId() == null) == (share.getResourceGroupId() == null)) {
            throw new ServiceException(MessageHelper.getMessage("Udostepnij_zasob_uzytkownikowi_albo_grupie"));
        }
        // Clearing the id makes persist insert a new row with a generated id, rather than reject
        // an entity whose id the caller set.
        share.setId(null);
        sessionFactory.getCurrentSession().persist(share);
        return share;
    }

    public void deleteCalendarResourceShare(Long id) {
        // An unknown id raises the not-found error from the lookup before anything is removed.
        sessionFactory.getCurrentSession().remove(getCalendarResourceShare(id));
    }

    @Transactional(readOnly = true)
    public List<CalendarResourceShare> getSharesForResource(Long resourceId) {
        // Matches only grants made directly on the resource; grants on its group are not included.
        return sessionFactory.getCurrentSession()
                .createQuery("from CalendarResourceShare where resourceId = :id", CalendarResourceShare.class)
                .setParameter("id", resourceId).list();
    }

    @Transactional(readOnly = true)
    public List<CalendarResourceShare> getSharesForResourceGroup(Long resourceGroupId) {
        return sessionFactory.getCurrentSession()
                .createQuery("from CalendarResourceShare where resourceGroupId = :id", CalendarResourceShare.class)
                .setParameter("id", resourceGroupId).list();
    }
}
