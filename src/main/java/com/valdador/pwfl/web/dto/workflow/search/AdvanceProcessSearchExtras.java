package com.valdador.pwfl.web.dto.workflow.search;

/**
 * The advanced search's conditions beyond the variables: on the tasks and their users.
 */
public class AdvanceProcessSearchExtras {
}
