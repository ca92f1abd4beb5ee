package app.assignee

interface AssigneeCallback {
    fun onAssigneeAdded(assignee: String?)
    /**
     * Called instead of onAssigneeAdded when no record is being edited yet, so nothing was linked;
     * the host links the picked assignee itself. Hosts with nothing to link keep this empty
     * default.
     */
    fun onAssigneePicked(assignee: String) {}

    /**
     * It has an empty default body, so implementers do not have to override it.
     */
    fun notifyAssigneeChanged(assigneeId: String) {}

}
