package ui.accounts

/** Receives the rows left after a search of the account list. */
interface AccountListView {
    fun updateItems(matchList: List<AccToAuthModel>)
}
