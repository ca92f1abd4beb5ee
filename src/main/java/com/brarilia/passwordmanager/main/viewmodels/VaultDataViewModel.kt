/*
 * Gives vault screens the session's accounts, notes and cards LiveData, plus a pro-benefits flag
 * derived from the licenses. Every source is taken from the session component when the model is
 * built, so that component must exist by then.
 */
package com.brarilia.passwordmanager.main.viewmodels

import app.account.VaultAccount
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import app.card.CardRecord
import com.brarilia.passwordmanager.licensing.LicensingHelper
import com.brarilia.passwordmanager.licensing.LicensingRepo
import app.di.AppComponentHolder
import note.Note2

class VaultDataViewModel : ViewModel() {
    private val licensingRepo: LicensingRepo = AppComponentHolder.getSessionComponent().licensingRepo

    val proBenefits: LiveData<Boolean> =
        Transformations.map(licensingRepo.licensesLiveData) { licenses -> LicensingHelper.hasProBenefits(licenses) }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var key: String

    val accounts: LiveData<HashMap<String, VaultAccount>> =
        AppComponentHolder.getSessionComponent().accountsDataRepo.accounts
    /**
     * Starts false; MyDataFragment sets it when it opens the security settings.
     */
    var securitySettingsOpened: Boolean = false
    val notes: MutableLiveData<HashMap<String, Note2>> =
        AppComponentHolder.getSessionComponent().notesDataRepo.records
    val cards: MutableLiveData<HashMap<String?, CardRecord?>?> =
        AppComponentHolder.getSessionComponent().walletDataRepo.getRecords()
}
