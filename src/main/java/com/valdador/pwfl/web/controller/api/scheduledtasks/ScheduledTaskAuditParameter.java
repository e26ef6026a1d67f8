/*
 * Holds one scheduled-task parameter for audit output as a component parameter id, a position and
 * a string value. Instances are made through the Lombok builder, usually via from(), and toString
 * renders them as "id -> value".
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks;

import com.valdador.pwfl.web.controller.api.scheduledtasks.dto.ParameterInfo;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Builder
public class ScheduledTaskAuditParameter {

	private String componentParameterId;
	private Integer position;
	private String value;

	public static ScheduledTaskAuditParameter from(ParameterInfo parameterInfo) {
		return ScheduledTaskAuditParameter.builder()
			.componentParameterId(parameterInfo.getComponentParameterId())
			.position(parameterInfo.getPosition())
			.value(parameterInfo.getValue().toString())
			.build();
	}

	@Override
	public String toString() {
		// A null or blank component id falls back to the position. For example, id "" with
		// position 2 and value "x" gives "2 -> x".
		String id = StringUtils.isNotBlank(componentParameterId)
			? componentParameterId
			: String.valueOf(position);
		return String.format("%s -> %s", id, value);
	}
}
