package com.valdador.pwfl.form.web.form;

/**
 * Request data for a comment on one activity of a process, filled through the setters.
 */
public class CommentForm {

    private String activityId;

    private String comment;

    private String processId;

    public String getActivityId() {
        return activityId;
    }

    public String getComment() {
        return comment;
    }

    public String getProcessId() {
        return processId;
    }

    /**
     * @param activityId
     *            the activityId to set
     */
    public void setActivityId(final String activityId) {
        this.activityId = activityId;
    }

    /**
     * @param comment
     *            the comment to set
     */
    public void setComment(final String comment) {
        this.comment = comment;
    }

    /**
     * @param processId
     *            the processId to set
     */
    public void setProcessId(final String processId) {
        this.processId = processId;
    }

}
