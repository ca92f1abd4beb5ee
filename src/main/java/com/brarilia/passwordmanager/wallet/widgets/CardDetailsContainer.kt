/*
 * Shows and edits one payment card record as an inflated layout of titled fields, with an editable
 * flag read from XML attributes that decides whether the inputs are enabled. setCard fills the
 * fields from a CardRecord, isModified compares them back against that record, and buildCard
 * copies the record and writes the field values into it. Focus callbacks from the card number and
 * date fields arrive in apply, which marks bad input on the field. validateCardInput returns the
 * first blocking error. Expiry values are shown as "month/year" text, joined from and split back
 * into separate month and year parts.
 */
package com.brarilia.passwordmanager.wallet.widgets

import android.content.Context
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import card.input.CardNumberFormatter
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.ui.FavoriteButton
import com.brarilia.passwordmanager.ui.textView.TitledEditText
import com.brarilia.passwordmanager.utils.DateHelper
import com.brarilia.passwordmanager.wallet.cardValidator.CardValidator
import app.card.CardRecord
import app.ui.callback.TitledEditTextListener
import java.util.Calendar
import java.util.Date

class CardDetailsContainer(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), TitledEditTextListener {

    /**
     * Read once in init. It sets the enabled state of the inputs and decides whether setCard also
     * linkifies notes and hides parts of the layout.
     */
    @JvmField
    val editable: Boolean

    /**
     * Holds views by id after their first successful lookup, so the getters below search the
     * hierarchy only once per view.
     */
    private val viewCache = mutableMapOf<Int, View>()

    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.widget_card_ui, this, true
        )

        val attributes = context.obtainStyledAttributes(
            attrs, R.styleable.CardDetailsContainer
        )
        // Index 0 of the CardDetailsContainer styleable; when the attribute is absent the widget
        // is editable.
        editable = attributes.getBoolean(0, true)
        setViewsEditable(editable)
        attributes.recycle()

        // The formatter's callback gets a nullable drawable resource id, and the icon is replaced
        // only when it is non-null, so the previous icon stays otherwise.
        tetCardNo.setInputWatcher(
            CardNumberFormatter(tetCardNo.editText) {
                it?.let { value -> ivCardIcon.setImageResource(value) }
            }
        )
        // This container receives the focus callbacks, and apply tells the three fields apart by
        // view id.
        tetCardNo.setFocusListener(this)

        tetValidFrom.setFocusListener(this)
        tetValidTo.setFocusListener(this)
    }

    private fun setViewsEditable(editable: Boolean) {
        tetCardNo.isEnabled = editable
        tetValidFrom.isEnabled = editable
        tetValidTo.isEnabled = editable
        tetCardHolderName.isEnabled = editable
        tetCvc.isEnabled = editable
        tetPin.isEnabled = editable

        tetBank.isEnabled = editable
        etNote.isEnabled = editable

        // addLinks marks up only the text present at call time, which is why setCard repeats it
        // after loading notes.
        if (!editable) {
            Linkify.addLinks(etNote, Linkify.EMAIL_ADDRESSES or Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
        }
    }

    /**
     * Empty fields are skipped, so clearing a field raises nothing. The from date is checked only
     * for format, while the to date also gets an info message when it lies before now.
     */
    override fun apply(etInput: TitledEditText) {
        if (etInput.text.isNotEmpty()) {
            when (etInput.id) {
                R.id.tetValidFrom -> {
                    val (validity, _) = parseExpiryDate(etInput.text)
                    if (!validity) {
                        tetValidFrom.setError(INVALID_INPUT_ERROR.INVALID_FROM_DATE.errorDesc)
                    }
                }
                R.id.tetCardNo -> {
                    showCardNoError(etInput.text)
                }
                R.id.tetValidTo -> {
                    val (validity, date) = parseExpiryDate(etInput.text)
                    if (!validity) {
                        tetValidTo.setError(INVALID_INPUT_ERROR.INVALID_TO_DATE.errorDesc)
                    }

                    // date is null whenever parsing failed, so the past check runs only on a
                    // parsed date, and it uses setInfo rather than setError.
                    if (date?.before(Calendar.getInstance().time) == true) {
                        tetValidTo.setInfo(INVALID_INPUT_ERROR.TO_DATE_IN_THE_PAST.errorDesc)
                    }
                }
            }
        }
    }

    /**
     * Looks up a child view by id and caches it after the first successful lookup.
     */
    private fun findCachedView(id: Int): View? {
        // On a cache miss findViewById runs and only a non-null result is stored, so an id not
        // found is searched again on the next call.
        return viewCache[id] ?: findViewById<View?>(id)?.also { viewCache[id] = it }
    }

    /**
     * Each getter casts to a non-null type, so every one of these ids must exist in widget_card_ui
     * or the cast throws.
     */
    private val tetCardNo: TitledEditText
        get() = findCachedView(R.id.tetCardNo) as TitledEditText

    private val tetValidFrom: TitledEditText
        get() = findCachedView(R.id.tetValidFrom) as TitledEditText

    private val tetValidTo: TitledEditText
        get() = findCachedView(R.id.tetValidTo) as TitledEditText

    private val tetCardHolderName: TitledEditText
        get() = findCachedView(R.id.tetCardHolderName) as TitledEditText

    private val tetCvc: TitledEditText
        get() = findCachedView(R.id.tetCvc) as TitledEditText

    private val tetPin: TitledEditText
        get() = findCachedView(R.id.tetPin) as TitledEditText

    private val tetBank: TitledEditText
        get() = findCachedView(R.id.tetBank) as TitledEditText

    private val tetName: TitledEditText
        get() = findCachedView(R.id.tetName) as TitledEditText

    private val ivCardIcon: ImageView
        get() = findCachedView(R.id.ivCardIcon) as ImageView

    private val ivFavorite: FavoriteButton
        get() = findCachedView(R.id.ivFavorite) as FavoriteButton

    private val etNote: AppCompatEditText
        get() = findCachedView(R.id.etNote) as AppCompatEditText

    private val llNote: CardView
        get() = findCachedView(R.id.llNote) as CardView

    /**
     * Puts an info message, not an error, on the card number field for empty or failing input and
     * does nothing when the number passes.
     */
    fun showCardNoError(cardNo: String) {
        validateCardNo(cardNo)?.let {
            tetCardNo.setInfo(it.errorDesc)
        }
    }

    /**
     * An empty card number wins over every expiry error. After that only format and ordering
     * expiry errors are returned, so INVALID_CARD_NO and TO_DATE_IN_THE_PAST never block: a
     * non-empty number failing CardValidator with well-formed dates yields null.
     */
    fun validateCardInput(): INVALID_INPUT_ERROR? {
        val errorCardExpiry = validateExpiry(tetValidFrom.text, tetValidTo.text)
        val errorCardNo = validateCardNo(tetCardNo.text)

        return if (errorCardNo == INVALID_INPUT_ERROR.EMPTY_CARD_NO) errorCardNo else {
            if (errorCardExpiry == INVALID_INPUT_ERROR.INVALID_FROM_DATE
                || errorCardExpiry == INVALID_INPUT_ERROR.INVALID_TO_DATE
                || errorCardExpiry == INVALID_INPUT_ERROR.FROM_DATE_AFTER_TO_DATE
            ) {
                errorCardExpiry
            } else {
                null
            }
        }
    }

    /**
     * Rebuilds the date text exactly as setCard shows it, so month "03" and year "27" compare as
     * "03/27", and a record with only one part set compares as empty. Notes go through toString
     * because the note field holds an Editable.
     */
    fun isModified(originalCard: CardRecord): Boolean {

        val expiryDateFrom = if(originalCard.validFromMonth.isNotEmpty() && originalCard.validFromYear.isNotEmpty())originalCard.validFromMonth + "/" + originalCard.validFromYear else ""
        val expiryDateTo = if(originalCard.validToMonth.isNotEmpty() && originalCard.validToYear.isNotEmpty())originalCard.validToMonth + "/" + originalCard.validToYear else ""


        return originalCard.cardNumber != tetCardNo.text ||
                originalCard.title != tetName.text ||
                originalCard.cardHolderName != tetCardHolderName.text ||
                originalCard.cvc != tetCvc.text ||
                originalCard.cardPin != tetPin.text ||
                originalCard.isMarkedFavorite != ivFavorite.isChecked ||
                originalCard.notes != etNote.text.toString() ||
                originalCard.bank != tetBank.text ||
                expiryDateFrom!=tetValidFrom.text ||
                expiryDateTo!=tetValidTo.text
    }

    fun setCard(card: CardRecord) {
        tetName.text = card.title
        tetCardNo.text = card.cardNumber
        // A date is shown only when both month and year are non-empty.
        tetValidFrom.text = if(card.validFromMonth.isNotEmpty() && card.validFromYear.isNotEmpty())card.validFromMonth + "/" + card.validFromYear else ""
        tetValidTo.text = if(card.validToMonth.isNotEmpty() && card.validToYear.isNotEmpty())card.validToMonth + "/" + card.validToYear else ""
        tetCardHolderName.text = card.cardHolderName
        tetCvc.text = card.cvc
        tetPin.text = card.cardPin
        ivFavorite.setChecked(card.isMarkedFavorite)
        etNote.setText(card.notes)
        tetBank.text = card.bank

        // In read-only mode the text is linkified after the notes are set, and the name, icon and
        // empty note card are hidden.
        if (!editable) {
            Linkify.addLinks(etNote, Linkify.EMAIL_ADDRESSES or Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
            updateVisibility(card)
        }
    }

    /**
     * Returns validity and the parsed date. Empty text is valid with no date, so the dates are
     * optional. "12/25" becomes "12-25" for DateHelper's strict parse, and a null result means
     * invalid. Text with no slash or with two slashes has a part count other than 2 and is
     * invalid.
     */
    fun parseExpiryDate(expiryDate: String): Pair<Boolean, Date?> {
        if (expiryDate.isEmpty()) return true to null
        val split = expiryDate.split(Regex("/"))
        if (split.isEmpty()) return true to null

        return if (split.size == 2) {
            val date: Date? = DateHelper.parseDateStrict(split[0] + "-" + split[1])
            return (date != null) to date
        } else false to null
    }

    /**
     * Expects empty text or text that contains a slash: non-empty text without one has no second
     * element and split[1] throws. The limit of 2 keeps extra slashes in the year, so "1/2/3"
     * gives ("1", "2/3").
     */
    fun splitExpiry(expiry: String): Pair<String, String> {
        return if (expiry.isNotEmpty()) {
            val split = expiry.split(Regex("/"), 2)
            Pair(split[0], split[1])
        } else {
            Pair("", "")
        }
    }

    /**
     * Hides the note card when the notes are blank, counting whitespace-only notes as blank.
     */
    fun updateVisibility(card: CardRecord) {
        tetName.visibility = View.GONE
        ivCardIcon.visibility = View.GONE
        llNote.visibility = if (card.notes.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Copies the original, then overwrites every field from the views. Most setters receive
     * modifiedAt, whose default is computed on each call, while title and favorite are set without
     * it.
     */
    fun buildCard(originalCard: CardRecord, modifiedAt: String = DateHelper.currentDateString()): CardRecord =
        CardRecord(originalCard).apply {
            val expiryDateFrom = splitExpiry(tetValidFrom.text)
            setValidFromMonth(expiryDateFrom.first, modifiedAt)
            setValidFromYear(expiryDateFrom.second, modifiedAt)

            val expiryDateTo = splitExpiry(tetValidTo.text)
            setValidToMonth(expiryDateTo.first, modifiedAt)
            setValidToYear(expiryDateTo.second, modifiedAt)

            setCardNumber(tetCardNo.text, modifiedAt)
            setTitle(tetName.text)
            setCardHolderName(tetCardHolderName.text, modifiedAt)
            setCvc(tetCvc.text, modifiedAt)
            setCardPin(tetPin.text, modifiedAt)
            setFavorite(ivFavorite.isChecked)
            setNotes(etNote.text.toString(), modifiedAt)
            setBank(tetBank.text, modifiedAt)
        }

    fun validateCardNo(cardNo: String): INVALID_INPUT_ERROR? = when {
        // Checked before CardValidator, so the validator never receives empty text.
        cardNo.isEmpty() -> {
            INVALID_INPUT_ERROR.EMPTY_CARD_NO
        }
        !CardValidator(cardNo).isValid() -> {
            INVALID_INPUT_ERROR.INVALID_CARD_NO

        }
        else -> null
    }

    /**
     * Checks run in order and the first match wins. If both dates parse and from is after to, the
     * result is FROM_DATE_AFTER_TO_DATE even when the to date is also past. An empty date parses
     * to null, which skips the ordering and past checks.
     */
    fun validateExpiry(fromDate: String, toDate: String): INVALID_INPUT_ERROR? {
        val (isValidFrom,parsedFromDate) = parseExpiryDate(fromDate)
        val (isValidTo,parsedToDate) = parseExpiryDate(toDate)

        return when {
            !isValidFrom -> {
                INVALID_INPUT_ERROR.INVALID_FROM_DATE
            }
            !isValidTo -> {
                INVALID_INPUT_ERROR.INVALID_TO_DATE
            }
            parsedToDate != null && parsedFromDate != null
                    && parsedFromDate.after(parsedToDate) -> {
                INVALID_INPUT_ERROR.FROM_DATE_AFTER_TO_DATE
            }
            parsedToDate?.before(Calendar.getInstance().time) == true -> {
                INVALID_INPUT_ERROR.TO_DATE_IN_THE_PAST
            }
            else -> null
        }
    }

    /**
     * Pairs a title string resource with a description string resource. apply uses only errorDesc,
     * and TO_DATE_IN_THE_PAST is used there as info rather than as an error.
     */
    enum class INVALID_INPUT_ERROR(@StringRes val errorTitle: Int, @StringRes val errorDesc: Int) {
        EMPTY_CARD_NO(R.string.label_error, R.string.msg_card_no_empty),
        INVALID_CARD_NO(R.string.label_invalid_card_number, R.string.msg_card_no_invalid),
        INVALID_FROM_DATE(R.string.label_invalid_from_date, R.string.msg_invalid_date),
        INVALID_TO_DATE(R.string.label_invalid_to_date, R.string.msg_invalid_date),
        FROM_DATE_AFTER_TO_DATE(R.string.label_invalid_from_date, R.string.msg_invalid_expiry),
        TO_DATE_IN_THE_PAST(R.string.label_invalid_to_date, R.string.msg_card_is_from_past),
    }
}
