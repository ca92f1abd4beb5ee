package app.assignee

interface AssigneeListener {
    fun onAssigneeAdded(assigneeExternalID: String)
    fun onAssigneeRemoved(assigneeExternalID: String)
    /**
     * Unlike add and remove, updates also carry whether an item is assigned.
     */
    fun onAssigneeUpdated(assigneeExternalID: String, itemAssigned: Boolean)
}
