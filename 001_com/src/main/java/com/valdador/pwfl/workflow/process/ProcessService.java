package com.valdador.pwfl.workflow.process;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Processes and their definitions.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ProcessService {

    private final SessionFactory sessionFactory;

    /**
     * The definition of that XPDL process id, or null.
     */
    public ProcessDefinition getProcessDefinition(String processDefId) {
        return sessionFactory.getCurrentSession()
                .createQuery("from ProcessDefinition where processDefinitionId = :id", ProcessDefinition.class)
                .setParameter("id", processDefId)
                .uniqueResult();
    }
}
