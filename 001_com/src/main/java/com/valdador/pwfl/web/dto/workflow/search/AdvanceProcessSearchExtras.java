package com.valdador.pwfl.web.dto.workflow.search;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The advanced search's conditions beyond the variables: on the tasks and their users.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdvanceProcessSearchExtras {

    private boolean onlyActiveTasks;
    private boolean onlyLoggedUserTasks;
}
