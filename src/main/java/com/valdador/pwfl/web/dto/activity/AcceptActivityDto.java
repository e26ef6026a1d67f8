/*
 * Request body for accepting one activity, adding an action name and a concurrency override to the
 * inherited process and activity context.
 */
package com.valdador.pwfl.web.dto.activity;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class AcceptActivityDto extends ActivityContextDto {

    private String actionName;
    private Boolean overrideAcceptConcurrently;

}
