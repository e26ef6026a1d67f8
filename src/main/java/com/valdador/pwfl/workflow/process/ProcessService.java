package com.valdador.pwfl.workflow.process;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Processes and their definitions.
 */
@Service
@RequiredArgsConstructor
@Transactional
public class ProcessService {

    private final SessionFactory sessionFactory;

    /**
     * The definition of that XPDL process id, or null. One that has not run yet is read from its
     * XPDL file and is saved when its first process starts.
     */
    @Transactional(readOnly = true)
    public ProcessDefinition getProcessDefinition(String processDefId) {
        ProcessDefinition found = sessionFactory.getCurrentSession()
                .createQuery("from ProcessDefinition where processDefinitionId = :id", ProcessDefinition.class)
                .setParameter("id", processDefId)
                .uniqueResult();
        Package xpdl = found == null ? XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId) : null;
        if (xpdl != null) {
            found = new ProcessDefinition();
            found.setProcessDefinitionId(processDefId);
            found.setPackageId(xpdl.getId());
            found.setName(xpdl.getWorkflowProcess(processDefId).getName());
        }
        return found;
    }

    /**
     * The open and closed processes of the definition (of all definitions for null), with their
     * variables.
     */
    @Transactional(readOnly = true)
    public List<ProcessEntity> getProcesses(String processDefId) {
        return sessionFactory.getCurrentSession()
                .createQuery("from ProcessEntity where :id is null or processDefinition.processDefinitionId = :id"
                        + " order by createdTime", ProcessEntity.class)
                .setParameter("id", processDefId).list();
    }

    /**
     * The processes that the saved view finds: of the definition of its procDefId row, whose
     * variables hold the values of its active rows (flagged "on" in any case). A view that does not
     * exist has no rows and finds none.
     */
    @Transactional(readOnly = true)
    public List<ProcessEntity> getProcessesOfView(Long viewId) {
        List<AdvanceSearchVariableTable> rows;
        try {
            rows = new DBManagement().GetAllAdvanceSearchVariableInView(viewId.toString());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        String processDefId = rows.stream().filter(row -> "procDefId".equalsIgnoreCase(row.getName()))
                .map(AdvanceSearchVariableTable::getValue).filter(StringUtils::isNotBlank).findFirst().orElse(null);
        List<AdvanceSearchVariableTable> conditions = rows.stream().filter(row -> !row.isExtra() && "on".equalsIgnoreCase(row.getActive())
                && StringUtils.isNotBlank(row.getValue()) && !"procDefId".equalsIgnoreCase(row.getName())).toList();
        return rows.isEmpty() ? List.of() : getProcesses(processDefId).stream()
                .filter(process -> conditions.stream().allMatch(row -> Objects.equals(row.getValue(), process.getVariables().get(row.getName()))))
                .toList();
    }

    /**
     * Starts a process of the definition read from its XPDL file, with the variables; its first
     * activity is assigned to the user who starts it.
     */
    public CreateProcessResult createProcess(String processDefId, User user, String name, Map<String, String> variables) {
        Session session = sessionFactory.getCurrentSession();
        Package xpdl = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        WorkflowProcess definition = xpdl.getWorkflowProcess(processDefId);
        ProcessDefinition processDefinition = getProcessDefinition(processDefId);
        if (processDefinition.getId() == null) {
            session.persist(processDefinition);
        }
        Date now = new Date();
        ProcessEntity process = new ProcessEntity();
        process.setProcessId(processDefId + "_" + UUID.randomUUID());
        process.setProcessDefinition(processDefinition);
        process.setName(name);
        process.setInitiator(user.getUserName());
        process.setState(ProcessState.OPEN_RUNNING);
        process.setCreatedTime(now);
        process.setLastStateTime(now);
        process.getVariables().putAll(variables);
        session.persist(process);
        org.enhydra.shark.xpdl.elements.Activity first = definition.getActivities().toElements().get(0);
        Activity activity = new Activity();
        activity.setActivityId(process.getProcessId() + "_" + first.getId());
        activity.setProcess(process);
        activity.setActivityDefinitionId(first.getId());
        activity.setName(first.getName());
        activity.setState(ActivityState.OPEN_NOT_RUNNING_NOT_STARTED);
        activity.setCreatedTime(now);
        activity.setLastStateTime(now);
        activity.getAssignees().add(user.getUserName());
        session.persist(activity);
        return new CreateProcessResult(process.getProcessId(), activity.getActivityId());
    }

    public void setVariables(String processId, Map<String, String> variables) {
        sessionFactory.getCurrentSession().get(ProcessEntity.class, processId).getVariables().putAll(variables);
    }
}
