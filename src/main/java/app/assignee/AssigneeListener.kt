package app.assignee

interface AssigneeListener {
    fun onAssigneeAdded(assigneeExternalID: String)
    fun onAssigneePicked(assigneeExternalID: String)
    /**
     * Unlike add and pick, updates also carry whether an item is assigned.
     */
    fun onAssigneeUpdated(assigneeExternalID: String, itemAssigned: Boolean)
}
