/*
 * Looks up document sets and their indexes through the current Hibernate session in read-only
 * transactions. It also gives the name or description text that translation reads.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Document sets.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class LinkService {

    private final SessionFactory sessionFactory;

    /**
     * The document set of that id, or null.
     */
    public Link get(Long id) {
        return sessionFactory.getCurrentSession().get(Link.class, id);
    }

    /**
     * Same result as get: the set of that id, or null.
     */
    public Link getLink(Long id) {
        return get(id);
    }

    public String getLinkTranslation(Long id, TranslatedFieldType type) {
        Link link = get(id);
        if (link == null) {
            return null;
        }
        // Any type other than NAME gives the description.
        return type == TranslatedFieldType.NAME ? link.getName() : link.getDescription();
    }

    public String getLinkIndexTranslation(Long indexId, TranslatedFieldType type) {
        LinkIndex index = sessionFactory.getCurrentSession().get(LinkIndex.class, indexId);
        // A set index has only a name, so any other type gives null, as an unknown id does.
        return index == null || type != TranslatedFieldType.NAME ? null : index.getName();
    }
}
