package app.assignee

interface AssigneeCallback {
    fun onAssigneeAdded(assignee: String?)
    /**
     * The list's view model has already dropped the link; hosts with nothing to update on screen
     * keep this empty default.
     */
    fun onAssigneeRemoved(assignee: String) {}

    /**
     * It has an empty default body, so implementers do not have to override it.
     */
    fun notifyAssigneeChanged(assigneeId: String) {}

}
