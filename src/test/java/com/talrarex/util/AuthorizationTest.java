/*
 * Runs Authorization's right checks and deletions against Right rows in the test database. Rights
 * are named by dotted levels and belong either to a user or, with the group flag set, to a group.
 * Before each test all Right rows are deleted and three are stored again for the user and the
 * group clerks. The tests read checkRight's answer as 0 for full, 1 for partial and -1 for no
 * right.
 */
package com.talrarex.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.talrarex.database.authorization.Right;
import com.valdador.pwfl.ApplicationTest;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class AuthorizationTest extends ApplicationTest {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private PlatformTransactionManager transactionManager;

    @BeforeEach
    void giveRights() {
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            var session = sessionFactory.getCurrentSession();
            session.createMutationQuery("delete from Right").executeUpdate();
            // The user and the group stay in the cached context's database across tests and test
            // classes, so they are created only once.
            if (session.createQuery("from User where userName = 'anna'", User.class).uniqueResult() == null) {
                UserGroup clerks = new UserGroup();
                clerks.setName("clerks");
                session.persist(clerks);
                User anna = new User();
                anna.setUserName("anna");
                anna.getGroups().add(clerks);
                session.persist(anna);
            }
            // The boolean marks a group right; the system.admin right below belongs to a user
            // named clerks, not to the group.
            session.persist(new Right("system.archive", "clerks", true));
            session.persist(new Right("system.workflow.processes.view", "anna", false));
            session.persist(new Right("system.admin", "clerks", false));
        });
    }

    @Test
    void answersFullForAGivenLevelOrOneAboveItAndPartialForOneBelowIt() {
        // The group's system.archive right sits above this level, so the user holds it fully.
        assertThat(Authorization.checkRight("system.archive.docclasses.12", "anna", false, false)).isZero();
        assertThat(Authorization.checkRight("system.workflow.processes.view", "anna", false, false)).isZero();
        // The user holds a right deeper than system.workflow, which gives the partial answer 1.
        assertThat(Authorization.checkRight("system.workflow", "anna", false, false)).isEqualTo(1);
        // system.work is only a text prefix of system.workflow, not one of its levels, so the
        // answer is -1.
        assertThat(Authorization.checkRight("system.work", "anna", false, false)).isEqualTo(-1);
        // the user's own rights alone, and a group's rights
        assertThat(Authorization.checkRight("system.archive", "anna", false, true)).isEqualTo(-1);
        assertThat(Authorization.checkRight("system.archive.links", "clerks", true, false)).isZero();
        // a user right does not count for the group of the same name
        assertThat(Authorization.checkIsUserAdmin("anna")).isFalse();
        // The group clerks holds no system.admin right; only the user right of that name does.
        assertThat(Authorization.checkRight("system.admin", "clerks", true, false)).isEqualTo(-1);
    }

    @Test
    void deletesALevelWithTheLevelsBelowItButTheExcludedOnes() {
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            var session = sessionFactory.getCurrentSession();
            session.persist(new Right("system", "anna", false));
            session.persist(new Right("system.archive.docclasses.12", "anna", false));
            session.persist(new Right("systemwide", "anna", false));
        });

        // system is kept as an exact exclusion and system.archive.docclasses.12 through the %
        // wildcard, while systemwide is not below system, so only system.workflow.processes.view
        // is deleted.
        assertThat(Authorization.deleteRight("system", "anna", false, "system", "system.archive.docclasses%")).isTrue();

        assertThat(sessionFactory.openSession().createQuery(
                        "select level from Right where ownerName = 'anna' order by level", String.class).list())
                .containsExactly("system", "system.archive.docclasses.12", "systemwide");
        assertThat(Authorization.deleteRight("system", "anna", false)).isTrue();
        // Without exclusions system and the levels below it are deleted, so the user's own rights
        // no longer cover system.archive.docclasses.12.
        assertThat(Authorization.checkRight("system.archive.docclasses.12", "anna", false, true)).isEqualTo(-1);
    }
}
