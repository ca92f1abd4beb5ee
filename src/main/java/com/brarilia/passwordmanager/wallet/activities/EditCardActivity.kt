/*
 * Edits one wallet card in a form and returns the saved card's id to the caller. The form is
 * filled from the view model's card on create. Done validates the input and either shows an error
 * dialog and stays, or saves a card built from the form and finishes with result 456 and the id in
 * "card_id_extra". Back and every other menu item go through onBackPressed, which asks before
 * discarding a modified form.
 */
package com.brarilia.passwordmanager.wallet.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import app.card.CardRecord
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.wallet.widgets.CardDetailsContainer
import kotlinx.android.synthetic.main.activity_edit_card.*
import prefs.ProgressDialogHelper

class EditCardActivity : CardBaseActivity() {
    override fun getLayoutResId(): Int = R.layout.activity_edit_card
    override fun getScrollView(): NestedScrollView = findViewById(R.id.nestedScrollView)

    override val loadingController = ProgressDialogHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupToolbar()
        bindCard()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        // Without the color extra, the white80 resource id serves as the fallback value.
        val iconColor = intent.getIntExtra("card_color_extra", R.color.white80)
        applyToolbarColor(toolbar, iconColor)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_done) {
            val error = cardDetailsContainer.validateCardInput()
            if (error != null) {
                showInputError(error)
            } else {
                // The edited card is built on top of the stored card, so fields the form does not
                // cover come from it.
                val editedCard = cardDetailsContainer.buildCard(cardViewModel.getCard())
                saveAndFinish(editedCard)
            }
        } else {
            onBackPressed()
        }
        return true
    }

    private fun saveAndFinish(editedCard: CardRecord) {
        cardViewModel.saveCard(editedCard)
        val result = Intent()
        result.putExtra("card_id_extra", editedCard.id)
        // The code 456 and the "card_id_extra" key match what CardDetailsActivity checks to rebind
        // the saved card.
        setResult(456, result)
        finish()
    }

    /**
     * The dialog only informs; the user stays on the form to fix the input.
     */
    fun showInputError(error: CardDetailsContainer.INVALID_INPUT_ERROR) {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(error.errorTitle)
        alert.setCancelable(true)
        alert.setMessage(error.errorDesc)
        alert.setPositiveButton(R.string.key_ok, null) // dismiss
        alert.show()
    }

    override fun onBackPressed() {
        // The form is compared with the view model's stored card, so a form that still matches it
        // closes without a prompt.
        val hasChanged = cardDetailsContainer.isModified(cardViewModel.getCard())

        if (hasChanged) {
            showDiscardDialog()
        } else {
            super.onBackPressed()
        }
    }

    private fun showDiscardDialog() {
        val alert = AlertDialog.Builder(this)
        alert.setTitle(R.string.title_changes_not_saved)
        alert.setCancelable(true)
        alert.setMessage(R.string.msg_discard_changes)
        // This calls the superclass directly, because calling this class's onBackPressed would run
        // the modified check and open the dialog again.
        alert.setPositiveButton(getString(com.lanretro.idsc.api.R.string.ok)) { _, _ -> super.onBackPressed() }
        alert.setNegativeButton(com.lanretro.idsc.api.R.string.cancel, null)
        alert.show()
    }

    fun bindCard() {
        cardDetailsContainer.setCard(cardViewModel.getCard())
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = getString(R.string.title_edit)
    }

    companion object {
        /**
         * The color is passed so the menu icons can be tinted before any card data is bound.
         */
        fun launch(caller: Any, requestCode: Int, cardId: String, cardColor: Int) {
            val args = Bundle()
            args.putString("card_id_extra", cardId)
            args.putInt("card_color_extra", cardColor)
            CardBaseActivity.startCardActivity(caller, args, requestCode, EditCardActivity::class.java)
        }
    }
}
