package com.brarilia.passwordmanager

import android.app.Activity
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.card.CardRecord
import com.brarilia.passwordmanager.data.vault.VaultHelper
import com.brarilia.passwordmanager.main.MainActivity
import com.brarilia.passwordmanager.wallet.activities.CardDetailsActivity
import com.brarilia.passwordmanager.wallet.activities.EditCardActivity
import com.brarilia.passwordmanager.wallet.activities.NewCardActivity
import com.brarilia.passwordmanager.wallet.fragments.WalletFragment
import com.lanretro.vault.VaultManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import com.brarilia.passwordmanager.ui.textView.TitledEditText
import com.brarilia.passwordmanager.wallet.cardValidator.CardEnum
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator
import com.brarilia.passwordmanager.wallet.widgets.CardDetailsContainer
import com.brarilia.passwordmanager.wallet.widgets.CardDetailsContainer.INVALID_INPUT_ERROR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** Wallet cards: the card rules and the form's field wiring. */
@RunWith(StartMain.Runner::class)
class WalletJobTest {

    // the scanner library's activity and its "no camera" result (CardIOActivity.RESULT_SCAN_NOT_AVAILABLE,
    // 0xca8d10 + 2); named here by value, as loading that class under Robolectric fails verification
    private val CARD_SCANNER = "io.card.payment.CardIOActivity"
    private val RESULT_SCAN_NOT_AVAILABLE = 13274386

    private fun type(screen: Activity, field: Int, text: String) {
        val view = screen.findViewById<TitledEditText>(field)
        view.getTextView().requestFocus()
        view.text = text
    }

    private fun vaultCards() = VaultManager.getInstance().decryptVaultData().cards

    /** Rows of the wallet list: title to the brand icon's resource. */
    private fun shown(main: MainActivity): Map<String, Int> {
        val rows = main.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.filter { it.findViewById<TextView?>(R.id.tvTitle) != null }
            .associate {
                it.findViewById<TextView>(R.id.tvTitle).text.toString() to
                    shadowOf(it.findViewById<ImageView>(R.id.icon).drawable).createdFromResId
            }
    }

    private fun row(main: MainActivity, title: String): View {
        val rows = main.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView?>(R.id.tvTitle)?.text?.toString() == title }
    }

    /** The wallet's + button; the scanner finds no camera; the form filled by hand; Save. */
    private fun addCard(main: MainActivity, name: String, number: String, holder: String, expiry: String): NewCardActivity {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))   // the button ignores taps within 1 s of the last (and of boot)
        main.findViewById<View>(R.id.fab).performClick()
        val form = next(NewCardActivity::class.java)
        var scan = shadowOf(form).nextStartedActivityForResult
        while (scan.intent.component?.className != CARD_SCANNER) scan = shadowOf(form).nextStartedActivityForResult
        shadowOf(form).receiveResult(scan.intent, RESULT_SCAN_NOT_AVAILABLE, null)
        type(form, R.id.tetName, name)
        type(form, R.id.tetCardNo, number)
        type(form, R.id.tetCardHolderName, holder)
        type(form, R.id.tetValidTo, expiry)
        shadowOf(form).clickMenuItem(R.id.action_save)
        return form
    }

    /** Two cards added by hand (a bad expiry refused), listed with their brand, one opened and edited (then listed first by last change), the other deleted. */
    @Test
    fun addOpenEditAndDeleteCards() {
        unlocked()
        VaultHelper.updateRepositories()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        idle()
        main.findViewById<RecyclerView>(R.id.featuresRecyclerView).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        until("wallet shown") { main.supportFragmentManager.findFragmentById(R.id.container) is WalletFragment }

        val refused = addCard(main, "Travel", "4111111111111111", "JANE DOE", "13/30")
        assertFalse(refused.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle()
        assertTrue(vaultCards().isEmpty())
        type(refused, R.id.tetValidTo, "12/30")
        shadowOf(refused).clickMenuItem(R.id.action_save)
        until("first card saved") { refused.isFinishing }
        assertTrue(addCard(main, "Shopping", "5555555555554444", "JOHN DOE", "11/29").let { f -> until("second saved") { f.isFinishing }; true })
        until("both listed") { shown(main) == mapOf("Travel" to R.drawable.ic_visa, "Shopping" to R.drawable.ic_mastercard) }
        assertEquals(setOf("JANE DOE", "JOHN DOE"), vaultCards().map { it.userName }.toSet())

        // open Travel, Edit, a new holder name, Done
        Thread.sleep(1100)   // the times are kept to the second
        row(main, "Travel").findViewById<View>(R.id.frontLayout).performClick()
        val details = next(CardDetailsActivity::class.java)
        assertEquals("JANE DOE", details.findViewById<TitledEditText>(R.id.tetCardHolderName).text)
        shadowOf(details).clickMenuItem(R.id.action_edit)
        val edit = next(EditCardActivity::class.java)
        edit.findViewById<TitledEditText>(R.id.tetCardHolderName).text = "JANE SMITH"
        shadowOf(edit).clickMenuItem(R.id.action_done)
        assertTrue(edit.isFinishing)
        until("edit saved") { vaultCards().any { it.cardName == "Travel" && it.userName == "JANE SMITH" && it.expirationMonth == "12" } }
        // the list sorted by name, then by last change (the default) again: the edited card first
        val sort = main.findViewById<RecyclerView>(R.id.recyclerView).findViewById<Spinner>(R.id.sortSpinner)
        until("edited card first") {   // (the list takes the edited card in the background)
            sort.setSelection(0, false)
            idle()
            sort.setSelection(2, false)
            idle()
            shown(main).keys.toList() == listOf("Travel", "Shopping")
        }

        // delete Shopping from its row
        row(main, "Shopping").findViewById<View>(R.id.ivDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("Shopping deleted") { shown(main).keys == setOf("Travel") && vaultCards().map { it.cardName } == listOf("Travel") }
    }

    /** Luhn checksum, length and brand detection by the number's leading digits. */
    @Test
    fun cardNumberRules() {
        assertTrue(CardValidator("4111 1111 1111 1111").isValid())
        assertFalse(CardValidator("4111111111111112").isValid())
        assertFalse(CardValidator("41111111116").isValid())
        assertEquals(CardEnum.AmericanExpress, CardValidator("378282246310005").detectCardEnum())
        assertEquals(CardEnum.MasterCard, CardValidator("2221000000000009").detectCardEnum())
        assertEquals(CardEnum.Discover, CardValidator("6011111111111117").detectCardEnum())
        assertEquals(CardEnum.JCB, CardValidator("3530111333300000").detectCardEnum())
        assertEquals(CardEnum.DinersClub, CardValidator("30569309025904").detectCardEnum())
        assertNull(CardValidator("9999").detectCardEnum())
    }

    /**
     * The form refuses malformed or reversed dates, and each field goes to the card field of its
     * name and back (a typed "MM/yy" expiry is read as that month, not as a past year).
     */
    @Test
    fun cardFormRules() {
        val form = CardDetailsContainer(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null)
        assertEquals(INVALID_INPUT_ERROR.EMPTY_CARD_NO, form.validateCardInput())
        assertEquals(INVALID_INPUT_ERROR.INVALID_FROM_DATE, form.validateExpiry("13/25", ""))
        assertEquals(INVALID_INPUT_ERROR.FROM_DATE_AFTER_TO_DATE, form.validateExpiry("12/30", "01/29"))
        assertEquals(INVALID_INPUT_ERROR.TO_DATE_IN_THE_PAST, form.validateExpiry("", "01/20"))

        val card = CardRecord(title = "Travel", bank = "Bank", cardNumber = "4111111111111111",
            cardHolderName = "JANE DOE", cvc = "123", cardPin = "9876", notes = "note",
            validFromMonth = "01", validFromYear = "2024", validToMonth = "12", validToYear = "2030")
        form.setCard(card)
        assertEquals("12/2030", form.findViewById<TitledEditText>(R.id.tetValidTo).text)
        assertEquals("JANE DOE", form.findViewById<TitledEditText>(R.id.tetCardHolderName).text)
        assertFalse(form.isModified(card))
        form.findViewById<TitledEditText>(R.id.tetCvc).text = "456"
        assertTrue(form.isModified(card)) // a changed CVC alone is an edit to keep or discard
        form.findViewById<TitledEditText>(R.id.tetCvc).text = "123"
        val built = form.buildCard(card)
        assertEquals(card.data, built.data)

        form.findViewById<TitledEditText>(R.id.tetValidTo).text = "12/30"
        val typed = form.buildCard(card)
        assertEquals("12", typed.validToMonth)
        assertTrue(typed.expiryDate!!.after(Date()))
    }
}
