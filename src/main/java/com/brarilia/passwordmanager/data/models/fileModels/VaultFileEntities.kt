package com.brarilia.passwordmanager.data.models.fileModels

import app.vault2.VaultItem
import com.brarilia.passwordmanager.data.models.RecordType
import java.io.File

/**
 * Returns true if there is at least one entity of the given id inside this
 * collection of entities.
 *
 * @return false if there is no such entity.
 */
fun HashMap<String, VaultItem>?.containsEntity(entityId: String, entityType: RecordType): Boolean {
    val vaultItems = this ?: return false
    if (vaultItems.isEmpty()) return false
    // entityType is not used here, so an item matching the id under any type returns true.
    return vaultItems.values.any { vaultItem ->
        vaultItem.data.entityID.value == entityId
    }
}

/**
 * Gets the ids of all entities with the given type inside this collection of entities.
 *
 * @return A Set with all ids.
 */
fun HashMap<String, VaultItem>.getEntityIds(entityType: RecordType): Set<String> {
    // getEntityType throws for an unknown parentEntityType, or a null one without a known id
    // prefix, so one such item fails the whole call.
    return this.values.filter { it.getEntityType() == entityType }.map { it.data.entityID.value }.toSet()
}

/**
 * Gets the [RecordType] on which this [VaultItem] is based on.
 */
fun VaultItem.getEntityType(): RecordType {
    // A null parentEntityType falls back to the id prefix, through getParentEntityType.
    return when (this.getParentEntityType()) {
        VaultFileParentEntityType.LOGIN.value -> RecordType.ACCOUNT
        VaultFileParentEntityType.NOTE.value -> RecordType.NOTE
        VaultFileParentEntityType.CREDIT_CARD.value -> RecordType.CARD
        else -> throw IllegalArgumentException("Unknown entity type")
    }
}

/**
 * Retrieves the specific entity markers within this collection of entities.
 *
 * @return An empty list in case there are no entities.
 */
fun HashMap<String, VaultItem>.findEntities(
    entityId: String,
    entityType: RecordType,
): List<VaultItem> {
    return this.values.filter { it.getEntityType() == entityType }
        .filter { it.data.entityID.value == entityId }
}

fun VaultItem.getParentEntityType(): String {
    val parentEntityType = this.parentEntityType
    if (parentEntityType != null) return parentEntityType
    val entityId = this.data.entityID.value
    // Falls back to the id prefix: an id starting with "Account" gives "Login".
    return if (entityId.startsWith(RecordType.ACCOUNT.type)) {
        VaultFileParentEntityType.LOGIN.value
    } else if (entityId.startsWith(RecordType.NOTE.type)) {
        VaultFileParentEntityType.NOTE.value
    } else if (entityId.startsWith(RecordType.CARD.type)) {
        VaultFileParentEntityType.CREDIT_CARD.value
    } else {
        throw IllegalArgumentException("Unknown entity type")
    }
}

/**
 * Only ACCOUNT, NOTE and CARD are accepted. The id is written before the type check, so a throwing
 * call still leaves it changed.
 */
fun VaultItem.setParentEntity(parentEntityId: String, type: RecordType): VaultItem {
    this.data.entityID.value = parentEntityId
    when (type) {
        RecordType.ACCOUNT -> this.parentEntityType = VaultFileParentEntityType.LOGIN.value
        RecordType.NOTE -> this.parentEntityType = VaultFileParentEntityType.NOTE.value
        RecordType.CARD -> this.parentEntityType = VaultFileParentEntityType.CREDIT_CARD.value
        else ->
            throw IllegalArgumentException("Unknown entity type")
    }
    return this
}

fun VaultItem.setFileInfo(
    parentEntityId: String,
    parentEntityType: RecordType,
    file: File,
): VaultItem {
    // "scan.tar.pdf" gives name "scan.tar" and type "PDF". With no dot, name is the whole
    // file name but type is empty.
    this.data.name.value = file.name.substringBeforeLast(".")
    this.data.type.value = file.name.substringAfterLast(".", "").uppercase()
    this.setParentEntity(parentEntityId, parentEntityType)
    return this
}

/**
 * The same helpers for callers that name the file: VaultFileEntities.fn(receiver, ...).
 */
object VaultFileEntities {
    fun containsEntity(items: HashMap<String, VaultItem>?, entityId: String, entityType: RecordType) =
        items.containsEntity(entityId, entityType)

    fun getEntityIds(items: HashMap<String, VaultItem>, entityType: RecordType) = items.getEntityIds(entityType)

    fun findEntities(items: HashMap<String, VaultItem>, entityId: String, entityType: RecordType) =
        items.findEntities(entityId, entityType)

    fun setFileInfo(item: VaultItem, parentEntityId: String, parentEntityType: RecordType, file: File) =
        item.setFileInfo(parentEntityId, parentEntityType, file)
}
