/*
 * Records, in a transaction, that a user read a system message, by counting existing
 * SystemMessageRead rows before inserting one.
 */
package com.valdador.pwfl.administration.systemMessage;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
public class SystemMessageReadHistoryService {

    private final SessionFactory sessionFactory;

    /**
     * Notes that the user has read the message; a second read changes nothing.
     */
    public void markAsRead(SystemMessage message, String userName) {
        Session session = sessionFactory.getCurrentSession();
        // Counts by message id and user name; any count above zero skips the insert.
        long reads = session.createQuery("select count(*) from SystemMessageRead"
                        + " where systemMessage.id = :message and userName = :user", Long.class)
                .setParameter("message", message.getId())
                .setParameter("user", userName)
                .uniqueResult();
        if (reads == 0) {
            SystemMessageRead read = new SystemMessageRead();
            // getReference ties the row to the message by id without loading it, so a detached
            // message object works here.
            read.setSystemMessage(session.getReference(SystemMessage.class, message.getId()));
            read.setUserName(userName);
            // The read time is the server's clock at the first mark.
            read.setReadDate(new Date());
            session.persist(read);
        }
    }
}
