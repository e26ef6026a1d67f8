/*
 * Status entry for an activity that can be built by builder, no-arg or named all-args constructor;
 * createDate is a Date while acceptanceTime is kept as text.
 */
package com.valdador.pwfl.web.dto.activity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.beans.ConstructorProperties;
import java.util.Date;

@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"type", "createDate", "acceptanceTime", "message"})))
@Builder
public class ActivityStatusDto {

    private String type;
    private Date createDate;
    private String acceptanceTime;
    private String message;

}
