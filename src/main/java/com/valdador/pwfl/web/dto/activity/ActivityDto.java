/*
 * Flattens workflow activities into a view that combines activity fields with fields of the owning
 * process. The single-activity build copies identifiers, names, descriptions and states from the
 * activity and its process. The counted-result build applies it to every element and carries the
 * source total over unchanged.
 */
package com.valdador.pwfl.web.dto.activity;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessState;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Setter
@Getter
public class ActivityDto {
    private String activityId;
    private String activityDefId;
    private String activityName;
    private String activityDescription;
    private ActivityState activityState;
    private String processName;
    private String processId;
    private String processDefId;
    private String processDescription;
    private ProcessState processState;
    private Date comingDate;
    private Date finishDate;


    /**
     * Maps each element in source order into a new list; the total is copied rather than
     * recounted, so it keeps whatever the source reported.
     */
    public static CountedResult<ActivityDto> build(CountedResult<Activity> activities) {
        CountedResult<ActivityDto> result = new CountedResult<>();
        List<ActivityDto> list = new ArrayList<>();

        for (Activity activity : activities.getData()) {
            list.add(build(activity));
        }
        result.setData(list);
        result.setTotal(activities.getTotal());

        return result;
    }

    public static ActivityDto build(Activity activity) {
        ActivityDto dto = new ActivityDto();
        ProcessEntity process = activity.getProcess();
        // Reading the definition id here requires the activity to have a process, and that process
        // to have a definition.
        String processDefId = process.getProcessDefinition().getProcessDefinitionId();

        dto.setActivityId(activity.getActivityId());
        dto.setActivityDefId(activity.getActivityDefinitionId());
        dto.setActivityName(activity.getName());
        dto.setActivityDescription(activity.getDescription());
        dto.setProcessDefId(processDefId);
        dto.setProcessName(process.getName());
        dto.setProcessId(process.getProcessId());
        dto.setProcessDescription(process.getDescription());
        dto.setActivityState(activity.getState());
        dto.setComingDate(activity.getCreatedTime());
        // Only activities that are no longer open get a finish date, taken from their last state
        // change time; for open ones finishDate stays null.
        if (!ActivityState.isOpen(dto.getActivityState())) {
            dto.setFinishDate(activity.getLastStateTime());
        }
        dto.setProcessState(process.getState());

        return dto;
    }
}
