/*
 * Hosts TagsFragment for one record and returns the tags picked there to the caller. start packs
 * the record id, type, name and preselected tags into an intent and launches it through
 * LockAppCompatActivity's result helper. onCreate unpacks them, puts the name in the toolbar title
 * and adds the fragment to the back stack. Back, or the toolbar home button, collects the
 * fragment's matching tag names into a RESULT_OK intent before leaving.
 */
package com.brarilia.passwordmanager.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import app.tags.TagsFragment

import com.brarilia.passwordmanager.data.models.RecordType
import com.brarilia.passwordmanager.R

class TagsActivity : LockAppCompatActivity() {
    private val viewsById: MutableMap<Int, View> = mutableMapOf()

    /**
     * Seeded from the preselected-tags extra and handed to TagsFragment.newInstance.
     */
    private val selectedTags: MutableList<String> = mutableListOf()

    companion object {
        private const val EXTRA_RECORD_ID = "EXTRA_RECORD_ID"
        private const val EXTRA_RECORD_TYPE = "EXTRA_RECORD_TYPE"
        private const val EXTRA_RECORD_NAME = "EXTRA_RECORD_NAME"

        private const val EXTRA_PRE_SELECTED_TAGS = "EXTRA_PRE_SELECTED_TAGS"
        const val EXTRA_RESULT_CREATED_TAGS = "EXTRA_RESULT_CREATED_TAGS"
        fun start(
            activity: Activity,
            recordId: String?,
            recordName: String,
            recordType: RecordType,
            preSelectedTags: List<String>,
            requestCode: Int
        ) {
            val intent = Intent(activity, TagsActivity::class.java)

            intent.putExtra(EXTRA_RECORD_ID, recordId)
            // Read back in onCreate with getSerializableExtra and a hard cast to RecordType.
            intent.putExtra(EXTRA_RECORD_TYPE, recordType)
            intent.putExtra(EXTRA_RECORD_NAME, recordName)
            // Copied into an ArrayList because putStringArrayListExtra takes only that type.
            intent.putStringArrayListExtra(EXTRA_PRE_SELECTED_TAGS, ArrayList(preSelectedTags))

            LockAppCompatActivity.launchActivityForResult(activity, intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(com.brarilia.passwordmanager.R.layout.activity_tags)

        setupToolbar(intent?.getStringExtra(EXTRA_RECORD_NAME))

        intent?.getStringArrayListExtra(EXTRA_PRE_SELECTED_TAGS)?.let { preSelectedTags ->
            selectedTags.addAll(preSelectedTags)
        }

        val recordId: String? = intent?.getStringExtra(EXTRA_RECORD_ID)
        // The hard cast throws if the type extra is missing, so the activity expects to be
        // launched through start.
        val recordType: RecordType = intent?.getSerializableExtra(EXTRA_RECORD_TYPE) as RecordType

        val tagsFragment = TagsFragment.newInstance(recordId, recordType, selectedTags)

        // Tagged and added to the back stack under the class's simple name, which onBackPressed
        // uses to find the fragment again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, tagsFragment, TagsFragment::class.simpleName)
            .addToBackStack(TagsFragment::class.simpleName)
            .commit()
    }

    fun setupToolbar(name: String?) {
        setSupportActionBar(findViewById<Toolbar>(com.brarilia.passwordmanager.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.title = name
    }

    override fun onBackPressed() {
        val tagsFragment =
            supportFragmentManager.findFragmentByTag(TagsFragment::class.simpleName)
        // The result is set only while the fragment is visible; it is sent to the caller when this
        // activity finishes.
        if (tagsFragment != null && tagsFragment.isVisible) {
            val matchingTagNames = (tagsFragment as TagsFragment).getMatchingTagNames()
            hideKeyboard()
            val returnIntent = Intent()
            returnIntent.putStringArrayListExtra(
                EXTRA_RESULT_CREATED_TAGS,
                ArrayList(matchingTagNames)
            )
            setResult(Activity.RESULT_OK, returnIntent)

            supportFragmentManager.popBackStack()
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                // Returns true so the home item is consumed here and doesn't reach super.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
