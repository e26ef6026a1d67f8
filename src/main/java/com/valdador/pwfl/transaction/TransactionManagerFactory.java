/*
 * Gives code outside Spring the Hibernate transaction manager bean, looked up through
 * SpringContext on each call.
 */
package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import lombok.experimental.UtilityClass;

import org.springframework.orm.hibernate5.HibernateTransactionManager;

@UtilityClass
public class TransactionManagerFactory {

    public static HibernateTransactionManager getHibernateTransactionManager() {
        return SpringContext.getBean(HibernateTransactionManager.class);
    }
}
