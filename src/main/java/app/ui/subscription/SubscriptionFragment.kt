/*
 * Shows the subscription offer: monthly and yearly plans with their store prices, a back button
 * and a button that starts the purchase. onViewCreated looks up the views, fills the optional
 * texts with the app version, then observes prices and wires clicks. observePrices must run first
 * because it sets viewModel, which bindClickListeners reads at once through updateRadioButtons.
 * The chosen plan lives in a view model scoped to the activity, so it outlasts this view.
 */
package app.ui.subscription

import android.os.Bundle
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.licensing.LicensingViewModel
import com.brarilia.passwordmanager.utils.SpannableLinkHelper
import prefs.AppVersionUtil
import util.HtmlUtils

class SubscriptionFragment : Fragment() {
    var backButton: View? = null
    /**
     * These lateinit views are set in onViewCreated and must not be read before it runs.
     */
    private lateinit var monthlyLayout: View
    private lateinit var monthlyPriceTv: TextView
    private lateinit var yearlyLayout: View
    private lateinit var yearlyPriceTv: TextView
    private lateinit var monthlyRb: RadioButton
    private lateinit var yearlyRb: RadioButton
    private lateinit var getProBtn: View
    private lateinit var paymentMethodTv: TextView
    var viewCache = mutableMapOf<Int, View>()
    private lateinit var viewModel: LicensingViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscription, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backButton = view.findViewById(R.id.btnBack)
        getProBtn = view.findViewById(R.id.getProBtn)
        monthlyLayout = view.findViewById(R.id.monthlyLayout)
        monthlyPriceTv = view.findViewById(R.id.tvMonthlyPrice)
        yearlyLayout = view.findViewById(R.id.yearlyLayout)
        yearlyPriceTv = view.findViewById(R.id.tvYearlyPrice)
        monthlyRb = view.findViewById(R.id.rbMonthly)
        yearlyRb = view.findViewById(R.id.rbYearly)
        paymentMethodTv = view.findViewById(R.id.tv_payment_method_required)

        val versionName = AppVersionUtil.getVersionName(requireContext())

        // These text views are optional: if the layout lacks one, findViewById gives null and its
        // step is skipped. The version name is passed as the format argument of the HTML string.
        val includedFreeTrialTv: TextView? = view.findViewById(R.id.tvIncludedFreeTrial)
        includedFreeTrialTv?.let {
            SpannableLinkHelper.makeLinksOpenInApp(
                requireActivity(), includedFreeTrialTv,
                HtmlUtils.fromHtml(getString(R.string.included_free_trial, versionName)) as Spannable
            )
        }

        val canCancel: TextView? = view.findViewById(R.id.tv_can_cancel)
        canCancel?.let {
            SpannableLinkHelper.makeLinksOpenInApp(
                requireActivity(), canCancel,
                HtmlUtils.fromHtml(getString(R.string.strike_through_sub_allows_cancelling_applied_automatically, versionName)) as Spannable
            )
        }

        observePrices()
        bindClickListeners()
    }

    private fun observePrices() {
        // The model comes from the activity's provider, so other fragments of that activity share
        // it. With no attached activity, this throws.
        viewModel = activity?.let {
            ViewModelProvider(it).get(LicensingViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        viewModel.skuDetailsLiveData.let { it ->
            it.removeObservers(this)
            it.observe(this, { skuDetailsList ->
                val monthlyPrice = skuDetailsList?.get(LicensingHelper.SubscriptionType.MONTHLY.skuId)?.price
                monthlyPrice?.let {
                    monthlyLayout.visibility = View.VISIBLE
                    monthlyPriceTv.text = getString(R.string.monthly_price_format, monthlyPrice)
                }

                val yearlyPrice = skuDetailsList?.get(LicensingHelper.SubscriptionType.YEARLY.skuId)?.price
                yearlyPrice?.let {
                    yearlyLayout.visibility = View.VISIBLE
                    yearlyPriceTv.text = getString(R.string.yearly_price_format, yearlyPrice)
                }

                // The payment note needs both prices to be non-empty; if either is missing, the
                // note is left unchanged.
                if (!monthlyPrice.isNullOrEmpty() && !yearlyPrice.isNullOrEmpty())
                    paymentMethodTv.text = getString(R.string.payment_method_required_for_free_trial_followed_by_subscription_for_each_subscription_type_format, monthlyPrice, yearlyPrice)
            })
        }
    }

    private fun bindClickListeners() {
        // This runs before the listeners so the radio buttons show the plan already stored in the
        // view model, for example after the view is recreated.
        updateRadioButtons()

        backButton?.setOnClickListener { view -> goBack(view) }

        monthlyLayout.setOnClickListener { view -> selectMonthly(view) }

        yearlyLayout.setOnClickListener { view -> selectYearly(view) }

        getProBtn.setOnClickListener { view -> startPurchase(view) }
    }

    /**
     * Funcție care navighează înapoi
     */
    private fun goBack(view: View){
        requireActivity().onBackPressed()
    }

    private fun selectMonthly(view: View){
        // Both selectors first write the plan to the view model and then refresh the buttons from
        // it, so the model alone decides the checked state.
        viewModel.subscriptionType = LicensingHelper.SubscriptionType.MONTHLY
        updateRadioButtons()
    }

    private fun selectYearly(view: View){
        viewModel.subscriptionType = LicensingHelper.SubscriptionType.YEARLY
        updateRadioButtons()
    }

    /**
     * Funcție care face radio butoanele selectate sau nu.
     */
    private fun updateRadioButtons(){

        // Any other value leaves both radio buttons as they are.
        when(viewModel.subscriptionType){
            LicensingHelper.SubscriptionType.MONTHLY -> {
                monthlyRb.isChecked = true
                yearlyRb.isChecked = false
            }
            LicensingHelper.SubscriptionType.YEARLY -> {
                monthlyRb.isChecked = false
                yearlyRb.isChecked = true
            }
            else -> {}
        }
    }

    private fun startPurchase(view: View){
        val activity = requireActivity()
        // The purchase runs in the view model with the hosting activity, using the plan stored
        // there by selectMonthly or selectYearly.
        viewModel.startPurchase(activity)
    }

    fun clearViewCache() {
        viewCache.clear()
    }
}
