/*
 * Reads and replaces the header fields of one process definition through the current Hibernate
 * session. saveProcessHeaderFields loads the stored rows keyed by type, then walks the requested
 * fields. A type that is already stored keeps its row and takes the new position, and a new type
 * is inserted. Whatever is left in the map afterwards is deleted, and the three groups come back
 * as a DefaultProcessHeaderFieldsStatus.
 */
package com.valdador.pwfl.administration.processHeaderField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class ProcessHeaderFieldService {

    private final SessionFactory sessionFactory;

    public List<ProcessHeaderFieldType> getProcessHeaderFieldTypes() {
        return List.of(ProcessHeaderFieldType.values());
    }

    @Transactional(readOnly = true)
    public List<ProcessHeaderField> getProcessHeaderFields(String processDefId) {
        return sessionFactory.getCurrentSession()
                .createQuery("from ProcessHeaderField where processDefId = :process", ProcessHeaderField.class)
                .setParameter("process", processDefId)
                .list();
    }

    /**
     * Makes the given types the header fields at their positions: new types are saved, known ones
     * updated, and the others deleted.
     */
    public DefaultProcessHeaderFieldsStatus saveProcessHeaderFields(List<ProcessHeaderField> fields, String processDefId) {
        Session session = sessionFactory.getCurrentSession();
        // Keyed by type, so two stored rows of one type make Collectors.toMap throw
        // IllegalStateException.
        Map<ProcessHeaderFieldType, ProcessHeaderField> stored = getProcessHeaderFields(processDefId).stream()
                .collect(Collectors.toMap(ProcessHeaderField::getType, Function.identity()));
        List<ProcessHeaderField> saved = new ArrayList<>();
        List<ProcessHeaderField> updated = new ArrayList<>();
        for (ProcessHeaderField field : fields) {
            // Removing the match leaves in the map only the types the request no longer names.
            ProcessHeaderField existing = stored.remove(field.getType());
            if (existing == null) {
                // Cleared so that persist inserts a new row whatever id the caller sent.
                field.setId(null);
                field.setProcessDefId(processDefId);
                session.persist(field);
                saved.add(field);
            } else {
                // The row is managed by the session, so the new position is written at commit
                // without a further call.
                existing.setPosition(field.getPosition());
                updated.add(existing);
            }
        }
        stored.values().forEach(session::remove);
        return new DefaultProcessHeaderFieldsStatus(saved, updated, new ArrayList<>(stored.values()));
    }
}
