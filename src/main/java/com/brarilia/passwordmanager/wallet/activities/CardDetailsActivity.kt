/*
 * Shows one wallet card with reveal and copy actions on its sensitive fields, and hands it to the
 * card editor. onCreate binds the view model's current card. The edit menu item opens
 * EditCardActivity with request code 456, and onActivityResult rebinds the card from the cards
 * live data when the editor answers 456 with a card id, or leaves this screen when it answers 378.
 * Every exit through onBackPressed stores the favorite toggle in the view model first.
 */
package com.brarilia.passwordmanager.wallet.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import app.callbacks2.OnPositionSelectedListener
import app.card.CardRecord
import app.cardtheme.CardThemeController
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.tracking.Tracking
import com.brarilia.passwordmanager.ui.textView.SupportedActions
import com.brarilia.passwordmanager.utils.IconUtils
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_card_details.*
import prefs.ProgressDialogHelper
import java.util.Calendar

class CardDetailsActivity : CardBaseActivity(), OnPositionSelectedListener {
    override fun getLayoutResId(): Int = R.layout.activity_card_details

    override fun getScrollView(): NestedScrollView = findViewById(R.id.nestedScrollView)
    override fun getAppBarLayout(): AppBarLayout = findViewById(R.id.appbarLayout)

    override val loadingController = ProgressDialogHelper(this)

    /**
     * White is returned for a card color that IconUtils rates as dark and purple_title otherwise,
     * so toolbar icons stay readable against the card color.
     */
    fun getTintColor(): Int {
        return if (IconUtils.isDarkColor(cardViewModel.getCardColor())) {
            IconUtils.getColorById(this, R.color.white)
        } else {
            IconUtils.getColorById(this, R.color.purple_title)
        }
    }

    fun openEditCard() {
        EditCardActivity.launch(this, 456, cardViewModel.getCard().id, cardViewModel.getCardColor())
    }

    fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun bindCard(card: CardRecord) {
        cardDetailsContainer.setCard(card)

        val unformattedCardNumber = card.cardNumber

        // The controller is not stored; it is built only for its effect on the passed views, with
        // this activity given both as the context and as the last argument.
        CardThemeController(
            this@CardDetailsActivity,
            unformattedCardNumber,
            ivCardIcon,
            gradient,
            collapsing_toolbar,
            toolbar,
            toolbar_bg,
            this@CardDetailsActivity
        )

        collapsing_toolbar.setTitle(card.title)

        // The card number, CVC and PIN have their second action hidden, and their first action
        // becomes a show-password toggle. Their copy action is then set as the second action,
        // while the cardholder name, which has no toggle, copies through its first action.
        tetCardNo.setSecondActionVisibility(View.GONE)
        tetCvc.setSecondActionVisibility(View.GONE)
        tetPin.setSecondActionVisibility(View.GONE)

        val secureAction = SupportedActions.SHOW_PASSWORD

        tetCardNo.configureFirstAction(secureAction)
        tetCvc.configureFirstAction(secureAction)
        tetPin.configureFirstAction(secureAction)

        tetCardNo.setSecondCopyAction(R.string.field_card_number) {
            // The lambda checks the field text and only shows a toast when there is nothing to
            // copy.
            if (tetCardNo.text.isEmpty()) {
                showToast(getString(R.string.no_card_no_to_copy))
            }
        }

        tetCardHolderName.setFirstCopyAction(R.string.field_cardholder_name) {
            if (tetCardHolderName.text.isEmpty()) {
                showToast(getString(R.string.no_cardholder_name_to_copy))
            }
        }

        tetCvc.setSecondCopyAction(R.string.field_cvc) {
            if (tetCvc.text.isEmpty()) {
                showToast(getString(R.string.no_cvc_to_copy))
            }
        }

        tetPin.setSecondCopyAction(R.string.field_pin) {
            if (tetPin.text.isEmpty()) {
                showToast(getString(R.string.no_pin_to_copy))
            }
        }

        // A null expiry date makes the comparison null, not true, so the label stays INVISIBLE;
        // only a date strictly before the current time shows it.
        tvExpired.visibility = if (card.expiryDate?.before(Calendar.getInstance().time) == true) View.VISIBLE else View.INVISIBLE
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the editor returns 456 together with the id of the saved card
        if (requestCode == 456 && resultCode == 456) {
            data?.getStringExtra("card_id_extra")?.let { cardId ->
                cardViewModel.getCardsLiveData().apply {
                    // Old observers are dropped first; otherwise each return from the editor would
                    // add another observer and bind the card once more per change.
                    removeObservers(this@CardDetailsActivity)
                    observe(this@CardDetailsActivity, Observer { cards ->
                        if (cards?.get(cardId) != null) {
                            cards[cardId]?.let { bindCard(it) }
                        }
                    })
                }
            }
        }

        // A 378 result from the editor also closes this screen, through onBackPressed, so the
        // favorite is saved and the event tracked.
        if (requestCode == 456 && resultCode == 378) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        Tracking.trackEventWithSource(Tracking.walletListDisplay, "closeWalletDetails")
        // The favorite state lives only in the checkbox until here; it is written to the view
        // model just before the activity closes.
        val isFav = ivFavorite.isChecked
        cardViewModel.setFavorite(isFav)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()
        bindCard(cardViewModel.getCard())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        // Tinting runs after inflation, so the edit item already exists when the toolbar is
        // tinted.
        tintToolbar(toolbar, getTintColor())
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item, including the home/up button, goes through onBackPressed, so it saves
        // the favorite like the back key.
        if (item.itemId == R.id.action_edit) {
            openEditCard()
        } else {
            onBackPressed()
        }
        return true
    }

    override fun onToolbarColorPicked(color: Int) {
        // The status bar gets a shade darkened by 0.9, and the toolbar is retinted because its
        // tint depends on the card color being dark.
        setStatusBarColor(IconUtils.darkenColor(color, 0.9f))
        // The new color is stored before getTintColor runs, because getTintColor reads the color
        // back from the view model.
        cardViewModel.setCardColor(color)
        tintToolbar(toolbar, getTintColor())
    }

    companion object {
        /**
         * The card id is the only extra; the card itself is resolved from it by CardBaseActivity.
         */
        fun launch(caller: Any, requestCode: Int, cardId: String) {
            val args = Bundle()
            args.putString("card_id_extra", cardId)
            CardBaseActivity.startCardActivity(caller, args, requestCode, CardDetailsActivity::class.java)
        }
    }
}
