/*
 * Converts system messages to and from their DTO, in which user groups are carried as a list of
 * ids. On the way in, each id is resolved to a UserGroup in the current Hibernate session, and an
 * unknown id stops the conversion.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.systemMessage.SystemMessage;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.dto.administration.systemMessages.SystemMessageDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class SystemMessageMapper {

    private final SessionFactory sessionFactory;

    /**
     * Group ids keep the order of the entity's group list, which is read without a null check.
     */
    public SystemMessageDto toDto(SystemMessage message) {
        return SystemMessageDto.builder()
                .id(message.getId())
                .message(message.getMessage())
                .messageType(message.getMessageType())
                .startDate(message.getStartDate())
                .finishDate(message.getFinishDate())
                .groups(message.getGroups().stream().map(UserGroup::getId).toList())
                .enabled(message.isEnabled())
                .afterLogin(message.isAfterLogin())
                .build();
    }

    /**
     * A new message from the DTO, with the groups of its group ids.
     */
    @Transactional(readOnly = true)
    public SystemMessage toEntity(SystemMessageDto dto) {
        // The DTO's id is not copied onto the new message.
        SystemMessage message = new SystemMessage();
        message.setMessage(dto.getMessage());
        message.setMessageType(dto.getMessageType());
        message.setStartDate(dto.getStartDate());
        message.setFinishDate(dto.getFinishDate());
        List<UserGroup> groups = new ArrayList<>();
        // A null group list counts as empty and gives a message with no groups.
        for (Long groupId : Optional.ofNullable(dto.getGroups()).orElse(List.of())) {
            // getCurrentSession needs the session bound by this method's read-only transaction
            // when it is called through the Spring bean. Session.get gives null for a missing row,
            // and that null becomes a ServiceException naming the id. Duplicate ids add the same
            // group twice.
            groups.add(Optional.ofNullable(sessionFactory.getCurrentSession().get(UserGroup.class, groupId))
                    .orElseThrow(() -> new ServiceException("There is no group " + groupId)));
        }
        message.setGroups(groups);
        message.setEnabled(dto.isEnabled());
        message.setAfterLogin(dto.isAfterLogin());
        return message;
    }
}
