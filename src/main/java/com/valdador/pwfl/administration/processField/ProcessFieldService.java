/*
 * Reads and replaces the ordered field list of a process or of one of its activities. Saving
 * matches incoming fields to the stored ones by variable id, renumbers them by list index, and
 * deletes the stored fields left unmatched.
 */
package com.valdador.pwfl.administration.processField;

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
public class ProcessFieldService {

    private final SessionFactory sessionFactory;

    /**
     * The fields of the process (activityDefId null) or of one activity, in their order.
     */
    @Transactional(readOnly = true)
    public List<ProcessField> getProcessFields(String processDefId, String activityDefId) {
        // The ":activity is null" branch lets a null activity select the process-level rows, since
        // activityDefId = null matches nothing in SQL.
        return sessionFactory.getCurrentSession()
                .createQuery("from ProcessField where processDefId = :process and (activityDefId = :activity"
                        + " or (activityDefId is null and :activity is null)) order by position", ProcessField.class)
                .setParameter("process", processDefId)
                .setParameter("activity", activityDefId)
                .list();
    }

    /**
     * Makes the given variables the fields, in the given order: new ones are saved, known ones
     * updated, and the others deleted.
     */
    public DefaultProcessFieldsStatus saveProcessFields(List<ProcessField> fields, String processDefId, String activityDefId) {
        Session session = sessionFactory.getCurrentSession();
        // Two stored fields with the same variable id make toMap throw IllegalStateException. This
        // internal call skips the Spring proxy, so it runs in this method's transaction.
        Map<String, ProcessField> stored = getProcessFields(processDefId, activityDefId).stream()
                .collect(Collectors.toMap(ProcessField::getVariableId, Function.identity()));
        List<ProcessField> saved = new ArrayList<>();
        List<ProcessField> updated = new ArrayList<>();
        for (int position = 0; position < fields.size(); position++) {
            ProcessField field = fields.get(position);
            // Removing from the map marks a stored field as kept, so a variable given twice
            // matches only the first time and is saved anew the second time.
            ProcessField existing = stored.remove(field.getVariableId());
            if (existing == null) {
                // Clearing the id lets persist treat the field as new, whatever id the caller
                // sent.
                field.setId(null);
                field.setProcessDefId(processDefId);
                field.setActivityDefId(activityDefId);
                field.setPosition(position);
                session.persist(field);
                saved.add(field);
            } else {
                existing.setPosition(position);
                updated.add(existing);
            }
        }
        // Example: stored a, b and c, given [c, d], leave c updated to position 0, d saved at
        // position 1, and a and b deleted.
        stored.values().forEach(session::remove);
        return new DefaultProcessFieldsStatus(saved, updated, new ArrayList<>(stored.values()));
    }
}
