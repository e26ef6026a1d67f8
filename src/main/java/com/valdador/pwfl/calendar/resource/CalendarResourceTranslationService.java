package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Names and descriptions of calendar resources as users read them.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class CalendarResourceTranslationService {

    private final SessionFactory sessionFactory;

    /**
     * The resource's name or description, or null for an unknown resource.
     */
    public String getCalendarResourceTranslation(Long id, TranslatedFieldType type) {
        CalendarResource resource = sessionFactory.getCurrentSession().get(CalendarResource.class, id);
        if (resource == null) {
            return null;
        }
        return type == TranslatedFieldType.NAME ? resource.getName() : resource.getDescription();
    }
}
