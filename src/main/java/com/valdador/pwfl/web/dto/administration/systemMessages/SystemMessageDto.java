/*
 * Carries a system message for the web layer: its text, type, start and finish dates, a list of
 * group ids, and enabled and after-login flags, with Lombok generating accessors, a builder and
 * both constructors.
 */
package com.valdador.pwfl.web.dto.administration.systemMessages;

import com.valdador.pwfl.administration.systemMessage.SystemMessageType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.Date;
import java.util.List;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SystemMessageDto {

    private Long id;

    private String message;

    private SystemMessageType messageType;

    private Date startDate;

    private Date finishDate;

    private List<Long> groups;

    private boolean enabled;

    private boolean afterLogin;

}
