/*
 * Mutable form bean carrying the criteria for a document search: document class, index values,
 * sort field and direction, which index names to display, and process and activity identifiers.
 * Getters return the stored map and list references directly, so callers share and can change
 * them.
 */
package com.valdador.pwfl.form.web.form;

import java.util.List;
import java.util.Map;

public class SearchDocumentsInArchiveWindowForm {

    private String activityId;

    private Long documentClassId;

    /**
     * Values are typed as Object, so whatever the binder produces for each Long key is kept
     * without conversion.
     */
    private Map<Long, Object> indexes;

    private String processId;

    private String sortBy;

    /**
     * Held as a free-form string; nothing here restricts it to particular values.
     */
    private String sortDirection;

    /**
     * Null when not bound.
     */
    private List<String> displayedIndexNames;

    public String getActivityId() {
        return this.activityId;
    }

    public Long getDocumentClassId() {
        return this.documentClassId;
    }

    public Map<Long, Object> getIndexes() {
        return this.indexes;
    }

    public String getProcessId() {
        return this.processId;
    }

    /**
     * @return the sortBy
     */
    public String getSortBy() {
        return this.sortBy;
    }

    /**
     * @return the sortDirection
     */
    public String getSortDirection() {
        return this.sortDirection;
    }

    public List<String> getDisplayedIndexNames() {
        return this.displayedIndexNames;
    }

    public void setActivityId(final String activityId) {
        this.activityId = activityId;
    }

    public void setDocumentClassId(final Long documentClassId) {
        this.documentClassId = documentClassId;
    }

    public void setIndexes(final Map<Long, Object> indexes) {
        this.indexes = indexes;
    }

    public void setProcessId(final String processId) {
        this.processId = processId;
    }

    /**
     * @param sortBy
     *            the sortBy to set
     */
    public void setSortBy(final String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * @param sortDirection
     *            the sortDirection to set
     */
    public void setSortDirection(final String sortDirection) {
        this.sortDirection = sortDirection;
    }

    public void setDisplayedIndexNames(final List<String> displayedIndexNames) {
        this.displayedIndexNames = displayedIndexNames;
    }

}
