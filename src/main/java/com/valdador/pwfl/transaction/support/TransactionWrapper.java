package com.valdador.pwfl.transaction.support;

import com.valdador.pwfl.util.SpringContext;

import java.util.function.Consumer;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs work in one Hibernate transaction.
 */
@Component
@RequiredArgsConstructor
public class TransactionWrapper {

    private final SessionFactory sessionFactory;
    private final HibernateTransactionManager transactionManager;

    public <T> T doInHibernateTransaction(Function<Session, T> work) {
        return new TransactionTemplate(transactionManager).execute(status -> work.apply(sessionFactory.getCurrentSession()));
    }

    /**
     * Work without a result, in the order given. (Taking them as varargs keeps a lambda that
     * returns a value bound to the other method.)
     */
    @SafeVarargs
    public final void doInHibernateTransaction(Consumer<Session>... work) {
        new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
            for (Consumer<Session> piece : work) {
                piece.accept(sessionFactory.getCurrentSession());
            }
        });
    }

    public static TransactionWrapper get() {
        return SpringContext.getBean(TransactionWrapper.class);
    }

    /**
     * Work with a result.
     */
    @FunctionalInterface
    public interface HibernateCallable<T> extends Function<Session, T> {
    }
}
