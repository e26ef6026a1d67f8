/*
 * Reads and changes document classes through the current Hibernate session, read-only except in
 * methods marked @Transactional. Single lookups share one HQL builder that adds a left join fetch
 * for each named association. Lists come in orderId, id order; the per-user lists test each class
 * with Authorization.checkRight on the system.archive.docClasses.{id} rights tree. Writes keep the
 * order consistent: a new class goes last, moving up swaps orderId values, and deletion refuses a
 * class that still holds documents.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class DocumentClassService {

    private final SessionFactory sessionFactory;

    /**
     * The document class of that name with the named associations fetched, or null.
     */
    public DocumentClass getDocumentClass(String name, String... fetch) {
        return query("c.name = :key", name, fetch);
    }

    /**
     * The document class of that id with the named associations fetched, such as "directory"; or
     * null.
     */
    public DocumentClass get(Long id, String... fetch) {
        return query("c.id = :key", id, fetch);
    }

    /**
     * For condition "c.id = :key" and fetch "directory" it builds: select c from DocumentClass c
     * left join fetch c.directory where c.id = :key. Each fetch name must be a mapped association
     * of DocumentClass, or the query fails to parse.
     */
    private DocumentClass query(String condition, Object key, String... fetch) {
        StringBuilder query = new StringBuilder("select c from DocumentClass c");
        for (String association : fetch) {
            query.append(" left join fetch c.").append(association);
        }
        // uniqueResult gives null when no class matches. Both callers filter on a unique column,
        // so at most one row comes back.
        return sessionFactory.getCurrentSession()
                .createQuery(query.append(" where ").append(condition).toString(), DocumentClass.class)
                .setParameter("key", key)
                .uniqueResult();
    }

    public List<DocumentClass> getAll() {
        // Classes with the same orderId fall back to id order.
        return sessionFactory.getCurrentSession()
                .createQuery("from DocumentClass order by orderId, id", DocumentClass.class)
                .list();
    }

    /**
     * The classes that the user may add documents to from that source.
     */
    public List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource source) {
        // Keeps a class when any release level of the source passes the rights check on
        // system.archive.docClasses.{id}.release.{level}. For ALL the levels are "process" and
        // "archive". Only a result of exactly 0 counts as allowed.
        return getAll().stream()
                .filter(documentClass -> source.getReleaseLevels().stream().anyMatch(level -> Authorization.checkRight(
                        RightTreeBuilder.builder().system().archive().docClasses().custom(documentClass.getId())
                                .release().custom(level).build(), userName, false, false) == 0))
                .toList();
    }

    /**
     * The classes that the user has any right to, or with withAddingRight those the user may add
     * documents to.
     */
    public List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight) {
        if (withAddingRight) {
            // The right to add documents means either release level, which is exactly what the ALL
            // source holds.
            return getDocumentClassesForUser(userName, DocumentUploadSource.ALL);
        }
        // Here any checkRight result of 0 or more keeps the class, a looser test than the == 0
        // used for adding.
        return getAll().stream()
                .filter(documentClass -> Authorization.checkRight(RightTreeBuilder.builder().system().archive()
                        .docClasses().custom(documentClass.getId()).build(), userName, false, false) >= 0)
                .toList();
    }

    /**
     * The class's name or description as users read it, or null for an unknown class.
     */
    public String getDocumentClassTranslation(Long id, TranslatedFieldType type) {
        DocumentClass documentClass = sessionFactory.getCurrentSession().get(DocumentClass.class, id);
        if (documentClass == null) {
            return null;
        }
        // Any type other than NAME gives the description.
        return type == TranslatedFieldType.NAME ? documentClass.getName() : documentClass.getDescription();
    }

    public String getDocumentClassIndexTranslation(Long indexId, TranslatedFieldType type) {
        DocumentClassIndex index = sessionFactory.getCurrentSession().get(DocumentClassIndex.class, indexId);
        // An index has only a name to translate, so any other type gives null, just as an unknown
        // id does.
        return index == null || type != TranslatedFieldType.NAME ? null : index.getName();
    }

    /**
     * Swaps the class with the one before it.
     */
    @Transactional
    public void moveUpDocumentClass(Long id) {
        Session session = sessionFactory.getCurrentSession();
        DocumentClass documentClass = session.get(DocumentClass.class, id);
        // Finds the class with the highest orderId below this one. A class that is already first
        // gets null and is left unchanged.
        DocumentClass previous = session.createQuery("from DocumentClass where orderId < :orderId order by orderId desc",
                        DocumentClass.class)
                .setParameter("orderId", documentClass.getOrderId())
                .setMaxResults(1)
                .uniqueResult();
        if (previous != null) {
            // Both classes are managed entities, so swapping their orderId values is enough; the
            // flush at commit writes both. For example, orders 3 and 5 become 5 and 3.
            Long orderId = previous.getOrderId();
            previous.setOrderId(documentClass.getOrderId());
            documentClass.setOrderId(orderId);
        }
    }

    /**
     * Adds the class last in the order.
     *
     * @throws ServiceException when a class of that name exists
     */
    @Transactional
    public void createDocumentClass(DocumentClass documentClass) {
        // The name is checked before anything is read or written, so a duplicate name leaves the
        // database unchanged.
        if (getDocumentClass(documentClass.getName()) != null) {
            throw new ServiceException(MessageHelper.getMessage("Klasa_dokumentow_o_tej_nazwie_istnieje", documentClass.getName()));
        }
        Session session = sessionFactory.getCurrentSession();
        // max is null on an empty table, so the first class gets 1. With orderIds 1, 2 and 7
        // stored, the next class gets 8.
        Long last = session.createQuery("select max(orderId) from DocumentClass", Long.class).uniqueResult();
        documentClass.setOrderId(last == null ? 1 : last + 1);
        session.persist(documentClass);
    }

    @Transactional
    public void updateDocumentClass(DocumentClass documentClass) {
        sessionFactory.getCurrentSession().merge(documentClass);
    }

    /**
     * Deletes the class with its indexes.
     *
     * @throws ServiceException when the class holds documents
     */
    @Transactional
    public void deleteDocumentClass(Long id) {
        Session session = sessionFactory.getCurrentSession();
        DocumentClass documentClass = session.get(DocumentClass.class, id);
        if (documentClass == null) {
            // An unknown id raises IllegalArgumentException, unlike the ServiceException thrown
            // for a class that holds documents.
            throw new IllegalArgumentException(MessageHelper.getMessage("Nie_znaleziono_klasy_dokumentow", id));
        }
        // One or more documents of this class stop the deletion before anything is removed.
        if (session.createQuery("select count(*) from WfDocument where documentClass = :documentClass", Long.class)
                .setParameter("documentClass", documentClass).uniqueResult() > 0) {
            throw new ServiceException(MessageHelper.getMessage("Klasa_dokumentow_zawiera_dokumenty", documentClass.getName()));
        }
        // The indexes list has no cascade, so each index is removed explicitly before the class it
        // refers to.
        documentClass.getIndexes().forEach(session::remove);
        session.remove(documentClass);
    }
}
