package app.assignee

interface AssigneeCallback {
    fun onAssigneeAdded(assignee: String)
    fun onAssigneeRemoved(assignee: String)

    /**
     * It has an empty default body, so implementers do not have to override it.
     */
    fun notifyAssigneeChanged(assigneeId: String) {}

}
