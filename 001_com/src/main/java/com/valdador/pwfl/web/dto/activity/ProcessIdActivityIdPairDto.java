package com.valdador.pwfl.web.dto.activity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProcessIdActivityIdPairDto {

    private String processId;
    private String activityId;
}
