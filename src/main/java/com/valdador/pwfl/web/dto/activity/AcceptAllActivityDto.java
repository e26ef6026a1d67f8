/*
 * Carries a batch accept request made of a count, the process/activity id pairs to accept and the
 * accept button's action name, all bound through the annotated all-args constructor.
 */
package com.valdador.pwfl.web.dto.activity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.beans.ConstructorProperties;
import java.util.List;

@Setter
@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"count", "processIdActivityIdPairs", "acceptButtonActionName"})))
public class AcceptAllActivityDto {

    private Integer count;
    private List<ProcessIdActivityIdPairDto> processIdActivityIdPairs;
    private String acceptButtonActionName;

}
