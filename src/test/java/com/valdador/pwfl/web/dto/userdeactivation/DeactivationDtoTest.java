/*
 * Checks the two conversions of a deactivation request read from JSON: one into the Deactivation
 * plan, which looks users and groups up by name in the database, and one into the parameter DTO,
 * which keeps the names as sent. The lookups can only find the group and user once they are
 * committed, so both are persisted in their own transaction before the conversion.
 */
package com.valdador.pwfl.web.dto.userdeactivation;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.DeactivationActivity;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.deactivation.DeactivationParamDto;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class DeactivationDtoTest extends ApplicationTest {

    /**
     * Mixes names that exist with names that do not: the view user, the group missing and the user
     * ghost. The approve activity sets group true, so its assignments are group names; the apply
     * activity has no group flag, so its assignments are user names.
     */
    private static final String REQUEST = """
            {"userName": "olek", "delegationUser": "kasia", "viewUser": "nobody", "skipNotifications": true,
             "extraTransfers": [{"id": "reports", "value": "kasia"}],
             "processes": [{"name": "Leave request", "processDefId": "leave", "packageId": "hr", "children": [
                 {"id": "clerk", "name": "Clerk", "children": [
                     {"name": "Approve", "activityDefId": "approve", "group": true, "assigned": true,
                      "assignments": ["approvers", "missing"]},
                     {"name": "Apply", "activityDefId": "apply", "assignments": ["kasia", "ghost"]}]}]}]}
            """;

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void buildsTheDeactivationPlanFromNamesSkippingUnknownOnes() throws Exception {
        // Commits in its own transaction, so both rows are visible to the lookups that follow.
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            UserGroup approvers = new UserGroup();
            approvers.setName("approvers");
            sessionFactory.getCurrentSession().persist(approvers);
            User kasia = new User();
            kasia.setUserName("kasia");
            sessionFactory.getCurrentSession().persist(kasia);
        });
        DeactivationDto request = new ObjectMapper().readValue(REQUEST, DeactivationDto.class);

        Deactivation plan = DeactivationDto.convertToDeactivation(request);

        assertThat(plan.getUserName()).isEqualTo("olek");
        assertThat(plan.getSubstitutionUser().getUserName()).isEqualTo("kasia");
        // An unknown view user becomes null rather than failing.
        assertThat(plan.getViewUser()).isNull();
        assertThat(plan.getSkipNotifications()).isTrue();
        // performConcurrently is absent from the request and comes out false.
        assertThat(plan.getPerformConcurrently()).isFalse();
        // Extra transfers become a map keyed by the entry id, with the value resolved to a user.
        assertThat(plan.getExtraTransfers().get("reports").getUserName()).isEqualTo("kasia");
        DeactivationActivity approve = plan.getProcesses().get(0).getParticipants().get(0).getActivities().get(0);
        // Group assignments resolve to groups only: the unknown group is dropped and no users are
        // added.
        assertThat(approve.getGroups()).extracting(UserGroup::getName).containsExactly("approvers");
        assertThat(approve.getUsers()).isEmpty();
        DeactivationActivity apply = plan.getProcesses().get(0).getParticipants().get(0).getActivities().get(1);
        // User assignments resolve to users, and the unknown name is dropped.
        assertThat(apply.getUsers()).extracting(User::getUserName).containsExactly("kasia");

        // The parameter DTO keeps every assignment name as sent, unknown ones included.
        DeactivationParamDto parameters = DeactivationDto.convertToDeactivationParamDto(request);
        assertThat(parameters.getDelegationUser()).isEqualTo("kasia");
        assertThat(parameters.getProcesses().get(0).getChildren().get(0).getChildren().get(1).getAssignments())
                .containsExactly("kasia", "ghost");
        assertThat(parameters.getExtraTransfers().get(0).getValue()).isEqualTo("kasia");
    }
}
