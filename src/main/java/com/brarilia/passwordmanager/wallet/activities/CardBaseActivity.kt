/*
 * Base screen for a wallet card. Subclasses supply the layout and the loading dialog. This class
 * wraps the layout in a shared outer frame, builds a CardViewModel from the card id extra, and
 * connects the bottom bar and attachment list through FileManagerInterface. Tag edits, attachment
 * results and deletion are passed on to the view model. Deletion closes the screen only after the
 * observed cards map no longer holds the card's id.
 */
package com.brarilia.passwordmanager.wallet.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import app.breach.api.AccountBreachInfo
import app.tags.Tag
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.brarilia.passwordmanager.BooleanConstants
import com.brarilia.passwordmanager.R
import com.brarilia.passwordmanager.activities.ActionsBottomBarActivity
import com.brarilia.passwordmanager.activities.LockAppCompatActivity
import com.brarilia.passwordmanager.notes.files.FileItem
import com.brarilia.passwordmanager.notes.files.interfaces.FileManagerInterface
import com.brarilia.passwordmanager.ui.BottomBarView
import com.brarilia.passwordmanager.utils.IconUtils
import prefs.ProgressDialogHelper
import cards.CardViewModel
import cards.CardViewModelFactory
import java.util.HashMap

abstract class CardBaseActivity : ActionsBottomBarActivity(), FileManagerInterface {
    /**
     * These three lateinit fields are assigned in onCreate; getters that read them, such as
     * getViewModel, tagDataSource and getCardView, throw if called earlier.
     */
    lateinit var attachmentRecyclerView : RecyclerView
    lateinit var attachmentContainer : CardView
    lateinit var cardViewModel : CardViewModel
    /**
     * fileAdapter reads from this source. getFileItems is final, so subclasses cannot hand out a
     * source the adapter does not show.
     */
    protected val fileItemsSource = ItemAdapter<FileItem>()
    private val fileAdapter = FastAdapter.with(fileItemsSource)

    abstract fun getLayoutResId(): Int

    override fun getViewModel(): CardViewModel {
        return cardViewModel
    }

    override val tagDataSource: AccountBreachInfo
        get() = cardViewModel.getCard()

    override val tagSourceName: String
        get() = cardViewModel.getCard().key

    override fun getAdapter(): FastAdapter<FileItem> = fileAdapter

    final override fun getFileItems(): ItemAdapter<FileItem> = fileItemsSource

    /**
     * Each read creates a new listener, and a click on it starts observeCardRemoval.
     */
    override val deleteListener: DialogInterface.OnClickListener
        get() = DialogInterface.OnClickListener { _, _ -> observeCardRemoval() }

    override val deleteMessageResId = 2131886653

    override fun getAppBarLayout() = super<FileManagerInterface>.getAppBarLayout()
    /**
     * Looks the view up on every access instead of caching it.
     */
    override val bottomBar: BottomBarView
        get() = findViewById(R.id.bottomBar)
    override fun getCardView(): CardView = attachmentContainer

    override fun getRecyclerView(): RecyclerView = attachmentRecyclerView


    /**
     * setContentView must run before any findViewById call. The view model and the attachment
     * views are assigned before setupBottomBar and initialize(this), so the getters that return
     * them are ready if those calls use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(getLayoutResId())

        // If the extra is missing, the id is null and is passed to the factory unchanged.
        val cardId = intent.getStringExtra("card_id_extra")
        cardViewModel = ViewModelProviders.of(this, CardViewModelFactory(cardId)).get(CardViewModel::class.java)

        setupBottomBar()
        findViewById<BottomBarView>(R.id.bottomBar).setHistoryVisibility(View.GONE)

        attachmentRecyclerView = findViewById(R.id.rvPhotos)
        attachmentContainer = findViewById(R.id.attachmentsContainer)
        initialize(this)

        // The add-attachment click is wired only when this flag is true.
        if (BooleanConstants.TRUE_ALIAS) {
            bottomBar.setAddAttachmentClickListener {
                onAddAttachmentClicked(this)
            }
        }
    }

    /**
     * In dark mode the method returns at once, so neither the stored card color nor the bars
     * change. Otherwise the status bar gets darkenColor(color, 0.9f), and the toolbar text color
     * is chosen by whether the main color is dark.
     */
    open fun applyToolbarColor(toolbar: Toolbar, color: Int) {
        val iconUtils = IconUtils
        if (iconUtils.isDarkMode(resources)) {
            return
        }
        cardViewModel.setCardColor(color)
        val darkerColor = iconUtils.darkenColor(color, 0.9f)
        setStatusBarColor(darkerColor)
        val toolbarHolder = findViewById<View>(R.id.toolbar_holder)
        toolbar.background = ColorDrawable(color)
        toolbarHolder.background = ColorDrawable(color)
        val textColorOnMainColor = if (iconUtils.isDarkColor(color)) {
            IconUtils.getColorById(this, 2131099901)
        } else {
            IconUtils.getColorById(this, 2131099789)
        }
        tintToolbar(toolbar,textColorOnMainColor)
    }

    fun tintToolbar(toolbar: Toolbar, overrideTextColor: Int) {
        // Icons are tinted only when the menu has items; with three items, indices 0 to 2 are
        // tinted. The title color is set in every case.
        if (toolbar.menu.size () > 0) {
            toolbar.navigationIcon?.setTint(overrideTextColor)
            val range = 0 until toolbar.menu.size()
            range.forEach {
                toolbar.menu.getItem(it).icon?.setTint(overrideTextColor)
            }
        }
        toolbar.setTitleTextColor(overrideTextColor)
    }

    fun setStatusBarColor(color: Int) {
        // Android applies statusBarColor only when translucent status is off and the window draws
        // system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = color
    }

    /**
     * Every layout, including the one set in onCreate, is inflated into the container FrameLayout
     * of a shared outer layout, and that outer view becomes the content. The cast throws if the
     * container is not a FrameLayout.
     */
    override fun setContentView(layoutResId: Int) {
        val fullView = layoutInflater.inflate(2131558704, null)
        val frameLayout = fullView.findViewById<View>(com.google.android.material.R.id.container) as FrameLayout
        layoutInflater.inflate(layoutResId, frameLayout, true)
        super.setContentView(fullView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to attachment handling, whatever its request code.
        onAttachmentResult(this, requestCode, resultCode)
    }

    private fun setCardResult() {
        // The returned Intent carries no extras; only the result code tells the caller what
        // happened.
        setResult(378, Intent())
    }

    private fun observeCardRemoval(){
        showLoading()
        val observer = cardViewModel.getCardsLiveData()
        // Earlier observers from this owner are removed first, so repeated deletes do not stack
        // observers.
        observer.removeObservers(this)
        observer.observe(this, Observer {
            @Suppress("UNCHECKED_CAST")
            (it as HashMap<String, Any>?)?.let {
                    // A null map is ignored. While the card id is still in the map, the loading
                    // dialog stays up; once it is gone, the screen sets its result and finishes.
                    if (!it.containsKey(cardViewModel.getCard().id)) {
                        hideLoading()
                        setCardResult()
                        finish()
                    }
                }
        })
        // Deletion starts only after the observer is registered, so the map change it causes is
        // seen.
        cardViewModel.deleteCard()
    }

    fun showLoading() {
        loadingController.show(getString(2131886943))
    }

    fun hideLoading() {
        loadingController.dismiss()
    }
    override fun onSupportNavigateUp(): Boolean{
        // Up navigation behaves the same as back.
        onBackPressed()
        return true
    }

    /**
     * Subclasses provide this dialog; showLoading and hideLoading use it.
     */
    abstract val loadingController: ProgressDialogHelper

    override fun persistTags(tagList: List<String>) {
        // The card is marked as edited before its tags change.
        cardViewModel.markAsEdited()
        cardViewModel.getCard().setTags(tagList)
    }

    override fun tagSelected(tag: Tag, isChecked: Boolean) {
        cardViewModel.markAsEdited()
        cardViewModel.updateTagSelection(tag, isChecked)
    }

    companion object {
        fun <T : CardBaseActivity?> createIntent(activity: Activity?, bundle: Bundle?, cls: Class<T>?): Intent{
            // A null bundle throws NullPointerException because of the !! operator.
            return Intent(activity, cls).apply { putExtras(bundle!!) }
        }

        fun  <T : CardBaseActivity?> startCardActivity(caller: Any, bundle: Bundle, requestCode: Int, clazz: Class<T>){
            // Activity callers launch directly. A Fragment caller launches only while it has an
            // activity; otherwise nothing happens, and any other caller type is ignored.
            when(caller) {
                is Activity -> {
                    LockAppCompatActivity.launchActivityForResult(caller, createIntent(caller, bundle, clazz), requestCode)
                }
                is Fragment -> {
                    caller.activity?.let { activity -> LockAppCompatActivity.launchFragmentForResult(caller, createIntent(activity, bundle, clazz), requestCode) }
                }
            }
        }
    }
}
