/*
 * Shows the start-pro screen, whose single button goes back through the activity's back handling.
 * Views that are looked up are kept in a map keyed by id, filled on first lookup and emptied when
 * the view is destroyed.
 */
package app.ui.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.brarilia.passwordmanager.R

class StartProFragment: Fragment() {
    var viewCache = mutableMapOf<Int, View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_start_pro, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Emptying the cache here keeps a recreated view from reusing views from the destroyed
        // hierarchy.
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnStartPro = findCachedView(R.id.btnStartPro) as Button
        btnStartPro.setOnClickListener { view -> goBack(view) }
    }

    /**
     * Funcție care navighează înapoi
     */
    private fun goBack(view: View){
        requireActivity().onBackPressed()
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    fun findCachedView(id: Int): View?{
        return viewCache.getOrPut(id) {
            // If the view is missing, the whole function returns null, so nothing is cached for
            // that id.
            view?.findViewById<View>(id) ?: return null
        }
    }
}
