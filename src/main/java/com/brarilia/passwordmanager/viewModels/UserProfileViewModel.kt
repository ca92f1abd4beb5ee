/*
 * Exposes the current user profile as LiveData and loads it from the data repository on a
 * background thread.
 */
package com.brarilia.passwordmanager.viewModels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.di.AppComponentHolder
import com.brarilia.oauth2.model.UserProfile
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class UserProfileViewModel : ViewModel() {
    /**
     * Because of lazy, the load runs once, on first access, and later reads return the same
     * LiveData.
     */
    val userProfileLiveData: MutableLiveData<UserProfile> by lazy {
        MutableLiveData<UserProfile>().apply {
            this@UserProfileViewModel.doAsync {
                val profile =
                    AppComponentHolder.appComponent.dataRepo.currentUserProfile()

                uiThread {
                    postValue(profile)
                }
            }
        }
    }
}
