/*
 * Keeps a local store of domain mappings, each tying a mapping id to domains, app packages with
 * signing hashes and related realms, in step with a server. Server responses are flattened by
 * saveMappings into four entity lists written through the dao, either replacing all stored rows or
 * adding to them. Lookups go the other way: a package name and hash are resolved to mapping rows
 * on the IO dispatcher, and the domain names reach a callback on the main dispatcher. When nothing
 * matches locally, a background package check is queued and the caller gets null or one fallback
 * domain.
 */
package com.brarilia.passwordmanager.data.dataRepos

import android.content.Context
import android.util.Log
import com.brarilia.passwordmanager.PManagerApplication
import com.brarilia.passwordmanager.autofill.trackUnmappedPackageDetected
import com.brarilia.passwordmanager.autofill.trackUntrustedPackageDetected
import com.brarilia.passwordmanager.backend.models.DomainMappingPayload
import com.brarilia.passwordmanager.backend.models.DomainMappingResponse
import com.brarilia.passwordmanager.backend.models.PackageResponse
import com.brarilia.passwordmanager.backend.models.hasSignature
import com.brarilia.passwordmanager.backend.retrofit.DomainMappingApiService
import com.brarilia.passwordmanager.backend.retrofit.DomainMappingClient
import com.brarilia.passwordmanager.services.mapping.CheckDomainWorker
import com.brarilia.passwordmanager.services.mapping.CheckPackageWorker
import data.domain.DomainMappingDao
import app.breach.model.DomainEntity
import app.breach.model.DomainMappingEntity
import app.breach.model.DomainMappingWithRelations
import app.breach.model.PackageEntity
import app.breach.model.RelatedEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.net.DomainMapper

class DomainMappingRepo(private val dao: DomainMappingDao) {

    private val apiService: DomainMappingApiService = DomainMappingClient.createDomainMappingClient()
    private val tag = this.javaClass.simpleName

    companion object {
        fun enqueueDomainCheck(appContext: Context, domain: String) {
            CheckDomainWorker.enqueueDomainCheck(appContext, domain)
        }

    }

    /**
     * Uses the application instance as context, so callers need no Context of their own.
     */
    private fun enqueuePackageCheck(packageName: String, hash: String) {
        CheckPackageWorker.enqueuePackageCheck(PManagerApplication.instance, packageName, hash)
    }

    /**
     * Runs the request with a blocking execute, so it must be called off the main thread. Results
     * are merged into the stored rows without clearing them, and any exception ends the call
     * silently.
     */
    private fun fetchMappingFromServer(domainMappingPayload: DomainMappingPayload) {
        try {
            val domainMappingResponse = apiService.getMapping(domainMappingPayload).execute()
            if (domainMappingResponse.isSuccessful) {
                val domainMappings = domainMappingResponse.body()
                // An unsuccessful response, a null body and an empty list all leave the store
                // unchanged; only the empty or null cases with a signed payload are reported
                // below.
                if (!domainMappings.isNullOrEmpty()) {
                    saveMappings(domainMappings, false)
                } else if (domainMappingPayload.hasSignature()) {
                    // Only the first package of the payload is reported, which matches the
                    // single-package payload built by searchServerByPackage.
                    trackUnmappedPackageDetected(
                        domainMappingPayload.packages[0].name,
                        domainMappingPayload.packages[0].signature
                    )
                }
            }
        } catch (ex: Exception) {
            return
        }
    }

    fun searchServerByDomain(domain: String) {
        Log.d(tag, "findDomainMappingOnTheServer request: domain $domain")
        fetchMappingFromServer(DomainMappingPayload(listOf(domain), listOf()))
    }

    fun searchServerByPackage(packageName: String, hash: String) {
        Log.d(tag, "findDomainMappingOnTheServer request: packageName $packageName and hash $hash")
        fetchMappingFromServer(
            DomainMappingPayload(
                listOf(),
                listOf(PackageResponse(packageName, hash))
            )
        )
    }

    fun findDomainMappingsInLocalDb(
        packageName: String,
        hash: String,
        callback: (List<String>?) -> Unit
    ) {
        // The callback is always invoked on the main dispatcher, even though the lookups inside
        // switch to IO.
        GlobalScope.launch(Dispatchers.Main) {
            val domainMappingsList = getMappingDomains(packageName, hash)
            Log.d(tag, "domainMappingsList size=: ${domainMappingsList.joinToString {it.toString()} }")

            if (domainMappingsList.isNotEmpty()) {
                val domains = domainMappingsList.toDomainNames()
                Log.d(tag, "domains list: $domains")
                callback.invoke(domains)
            } else {
                // The queued check runs whichever of the two results below is chosen, so the
                // server can still supply a mapping for later lookups.
                enqueuePackageCheck(packageName, hash)
                // A package name stored only with other signatures is treated as untrusted and
                // gets no domains at all, rather than the derived fallback.
                if (isPackageNameAssociatedToAnotherSignature(packageName, hash)) {
                    trackUntrustedPackageDetected(packageName, hash)
                    callback.invoke(null)
                } else {
                    // Fall back to a single domain derived from the package name
                    callback.invoke(listOf(DomainMapper.getDomainForPackage(packageName)))
                }
            }
        }
    }



    private suspend fun isPackageNameAssociatedToAnotherSignature(packageName: String, hash: String): Boolean {
        // Check if packageName was found for another hash
        return withContext(Dispatchers.IO) {
            val foundPackagesList = dao.findPackagesByName(packageName)
            // True when any stored row for this name has a different signature; for example,
            // stored signatures [A, B] with hash A gives true, and no stored rows gives false.
            foundPackagesList.any { hash != it.signature }.apply {
                Log.d(tag,"isPackageNameAssociatedToAnotherSignature:$this packageName: $packageName hash: $hash")
            }
        }
    }

    /**
     * Walks package rows to mapping ids, then to mapping rows, then to related mappings; the
     * result lists direct mappings first, followed by related ones.
     */
    suspend fun getMappingDomains(packageName: String, hash: String): List<DomainMappingWithRelations> {
    return withContext(Dispatchers.IO){
            val packages = dao.findPackages(hash, packageName)
        // The LinkedHashSet drops duplicate ids, such as two package rows of the same mapping,
        // while keeping first-seen order.
        val mapsIds = LinkedHashSet<Int>()
        packages.forEach { mapsIds.add(it.entityId) }
        val maps = dao.findMappingsByIds(mapsIds.toTypedArray())
            // The set is reused for the ids of the mappings actually found, so related mappings
            // are looked up only for ids that still exist.
            mapsIds.clear()
            maps.forEach { mapsIds.add(it.entity!!.id) }
            val relatedMaps = dao.findRelatedMappings(mapsIds.toTypedArray())
            return@withContext (maps.toMutableList()).apply { addAll(relatedMaps) }
    }
}

    /**
     * Queries the dao on the calling thread, with no dispatcher switch.
     */
    fun isDomainMapped(domain: String) = !dao.findMappingsByDomain(domain).isNullOrEmpty()

    /**
     * fetch all domain mappings on the server and store them locally
     */
    fun fetchAllMappingsFromServer(): Boolean {
        return try {
            val response = apiService.getAllDomainMappings().execute()
            val domainMappingResponses = response.body()
            // A successful response with a null body counts as failure and leaves stored mappings
            // untouched.
            if (response.isSuccessful && null != domainMappingResponses) {
                // Uses the default clearExisting, so the full server list replaces every stored
                // mapping.
                saveMappings(domainMappingResponses)
                true
            } else {
                false
            }
        } catch (ex: Exception) {
            Log.d(tag, "Problem while fetching Domain Mappings from Server: ${ex.localizedMessage}")

            false
        }
    }

    /**
     * Every child row is keyed by its response's id; a null domains, packages or relatedRealms
     * list adds no rows for that mapping.
     */
    fun saveMappings(domainMappings: List<DomainMappingResponse>, clearExisting: Boolean = true) {
        val domainMappingEntityList = arrayListOf<DomainMappingEntity>()
        val domainEntityList = arrayListOf<DomainEntity>()
        val packageEntityList = arrayListOf<PackageEntity>()
        val relatedEntityList = arrayListOf<RelatedEntity>()

        domainMappings.forEach { domainMappingResponse ->
            val domainMappingEntity = DomainMappingEntity(domainMappingResponse.id,domainMappingResponse.notes)

            domainMappingResponse.domains?.forEach {
                domainEntityList.add(DomainEntity(domainMappingResponse.id, it.domain))
            }

            domainMappingResponse.packages?.forEach {
                packageEntityList.add(PackageEntity(domainMappingResponse.id, it.name, it.signature))
            }
            domainMappingResponse.relatedRealms?.forEach {
                relatedEntityList.add(RelatedEntity(domainMappingResponse.id, it))
            }
            domainMappingEntityList.add(domainMappingEntity)
        }

        // Deletion happens only after all lists are built, just before the inserts, which run
        // parent mappings first and then the rows that carry their ids.
        if (clearExisting) dao.deleteAll()
        dao.insertMappings(domainMappingEntityList)
        dao.insertDomains(domainEntityList)
        dao.insertPackages(packageEntityList)
        dao.insertRelatedRealms(relatedEntityList)
    }
}
