/*
 * Lists, loads, saves, updates and deletes system messages through the current Hibernate session,
 * with a transaction for each call. save and updateSystemMessage refuse blank text and pass the
 * text through sanitizeMessage before storing it. Deleting removes the message's read records
 * first.
 */
package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.HtmlUtils;

@Service
@RequiredArgsConstructor
@Transactional
public class SystemMessageService {

    /**
     * Allowed sort names for getSystemMessages, which puts orderBy straight into the query text.
     */
    private static final Set<String> SORTABLE = Set.of("id", "message", "messageType", "startDate", "finishDate",
            "enabled", "afterLogin");
    /**
     * OWASP's formatting, block, link and style policies plus span elements; sanitize removes
     * other elements.
     */
    private static final PolicyFactory HTML_POLICY = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS)
            .and(Sanitizers.LINKS).and(Sanitizers.STYLES).and(new HtmlPolicyBuilder().allowElements("span").toFactory());

    private final SessionFactory sessionFactory;

    /**
     * A page of the messages, from start (0) and at most limit (20) long, sorted by a property.
     */
    @Transactional(readOnly = true)
    public CountedResult<SystemMessage> getSystemMessages(Integer start, Integer limit, String orderBy, SortDirection direction) {
        // An unknown name, such as "groups", is rejected with ServiceException.
        if (!SORTABLE.contains(orderBy)) {
            throw new ServiceException(MessageHelper.getMessage("system_message_sort", orderBy));
        }
        Session session = sessionFactory.getCurrentSession();
        long total = session.createQuery("select count(*) from SystemMessage", Long.class).uniqueResult();
        // Null start and limit fall back to 0 and 20, so start 40 with no limit gives up to 20
        // rows from the 41st; the total above counts every message.
        return new CountedResult<>(total, session
                .createQuery("from SystemMessage order by " + orderBy + " " + direction.name(), SystemMessage.class)
                .setFirstResult(Objects.requireNonNullElse(start, 0))
                .setMaxResults(Objects.requireNonNullElse(limit, 20))
                .list());
    }

    @Transactional(readOnly = true)
    public SystemMessage get(Long id) {
        // Session.get returns null for an unknown id, which becomes SystemMessageNotFoundException
        // here.
        SystemMessage message = sessionFactory.getCurrentSession().get(SystemMessage.class, id);
        if (message == null) {
            throw new SystemMessageNotFoundException(MessageHelper.getMessage("system_message_not_found", id));
        }
        return message;
    }

    public void save(SystemMessage message) {
        // Blank text is refused before sanitizing, so nothing is persisted for it.
        requireText(message);
        message.setMessage(sanitizeMessage(message.getMessage(), message.getMessageType()));
        sessionFactory.getCurrentSession().persist(message);
    }

    /**
     * Gives the stored message the text, type, dates, groups and flags of the updated one.
     */
    public void updateSystemMessage(Long id, SystemMessage updated) {
        // Checked before the lookup, so blank text fails even for an unknown id; after that, get
        // throws for a missing message.
        requireText(updated);
        SystemMessage message = get(id);
        // The caller's object also gets the id and the sanitized text, so it matches what is
        // stored afterwards.
        updated.setId(id);
        updated.setMessage(sanitizeMessage(updated.getMessage(), updated.getMessageType()));
        // message is managed by the session, so these setters are written at commit without
        // persist or merge.
        message.setMessage(updated.getMessage());
        message.setMessageType(updated.getMessageType());
        message.setStartDate(updated.getStartDate());
        message.setFinishDate(updated.getFinishDate());
        message.setGroups(updated.getGroups());
        message.setEnabled(updated.isEnabled());
        message.setAfterLogin(updated.isAfterLogin());
    }

    public void update(SystemMessage message) {
        sessionFactory.getCurrentSession().merge(message);
    }

    public void delete(SystemMessage message) {
        Session session = sessionFactory.getCurrentSession();
        // Read rows point to the message, so a bulk query deletes them first.
        session.createMutationQuery("delete from SystemMessageRead where systemMessage.id = :id")
                .setParameter("id", message.getId())
                .executeUpdate();
        // remove needs a managed instance, which merge supplies, so a detached message can be
        // passed.
        session.remove(session.merge(message));
    }

    /**
     * The text as it may be shown: HTML keeps only harmless formatting, blocks and links; plain
     * text is escaped.
     */
    public String sanitizeMessage(String message, SystemMessageType messageType) {
        // A null type counts as plain text and is escaped: "<b>" becomes "&lt;b&gt;".
        return messageType == SystemMessageType.HTML ? HTML_POLICY.sanitize(message) : HtmlUtils.htmlEscape(message);
    }

    private static void requireText(SystemMessage message) {
        if (StringUtils.isBlank(message.getMessage())) {
            throw new EmptyPropertyException(MessageHelper.getMessage("system_message_empty"));
        }
    }
}
