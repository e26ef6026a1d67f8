/*
 * Stores, reads and removes OneDrive applications through the current Hibernate session inside
 * Spring transactions. Reads build their query with select, adding a join fetch for each
 * association name given. Save and update first require id, name and directory name to be
 * non-blank, and save also refuses an id that is already stored. Failures surface as
 * OneDriveApplicationException with a localized message.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class OneDriveApplicationService {

    private final SessionFactory sessionFactory;

    /**
     * All applications, with the named associations fetched.
     */
    public List<OneDriveApplication> getAll(String... fetch) {
        return sessionFactory.getCurrentSession()
                .createQuery(select(fetch), OneDriveApplication.class)
                .list();
    }

    public OneDriveApplication get(String id, String... fetch) {
        // When nothing matches, this throws instead of returning null, with the requested id
        // passed into the message.
        return sessionFactory.getCurrentSession()
                .createQuery(select(fetch) + " where a.id = :id", OneDriveApplication.class)
                .setParameter("id", id)
                .uniqueResultOptional()
                .orElseThrow(() -> new OneDriveApplicationException(MessageHelper.getMessage("onedrive_not_found", id)));
    }

    /**
     * Stores a new application, which needs an id of its own and a name.
     */
    public void save(OneDriveApplication application) {
        validate(application);
        Session session = sessionFactory.getCurrentSession();
        // Checking the id before persist gives the localized message instead of a key conflict at
        // flush.
        if (session.get(OneDriveApplication.class, application.getId()) != null) {
            throw new OneDriveApplicationException(MessageHelper.getMessage("onedrive_id_taken", application.getId()));
        }
        session.persist(application);
    }

    public void update(OneDriveApplication application) {
        validate(application);
        // merge copies the state onto the managed instance of that id; the given object itself
        // stays detached.
        sessionFactory.getCurrentSession().merge(application);
    }

    public void delete(OneDriveApplication application) {
        sessionFactory.getCurrentSession().remove(application);
    }

    private static void validate(OneDriveApplication application) {
        // isAnyBlank treats null, empty and whitespace alike, so a name of three spaces fails.
        if (StringUtils.isAnyBlank(application.getId(), application.getName(), application.getDirectoryName())) {
            throw new OneDriveApplicationException(MessageHelper.getMessage("onedrive_fields_missing"));
        }
    }

    /**
     * Each name adds an inner join fetch: select("authentication") gives "select a from
     * OneDriveApplication a join fetch a.authentication". The names must be mapped associations,
     * or the query fails.
     */
    private static String select(String... fetch) {
        StringBuilder query = new StringBuilder("select a from OneDriveApplication a");
        for (String association : fetch) {
            query.append(" join fetch a.").append(association);
        }
        return query.toString();
    }
}
