package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.other.AndroidCategory
import com.dorderex.noos.android.db.other.AndroidCategoryDb
import com.dorderex.noos.android.google.db.account
import com.dorderex.noos.android.google.db.asColor
import com.dorderex.noos.microsoft.db.CategoryDb
import com.dorderex.noos.microsoft.model.Category
import com.dorderex.noos.microsoft.model.CategoryColor
import com.dorderex.noos.microsoft.model.CategoryInsert
import com.dorderex.noos.microsoft.model.CategoryUpdate
import com.dorderex.noos.ops.SyncData

/**
 * Maps the mailbox's master categories onto the account's categories in the tasks provider: the
 * server id is the category's sync id, its preset colour is stored as the colour value.
 */
class CategoryDbForAndroid(private val categoryDb: AndroidCategoryDb) : CategoryDb {

    /** A dirty category without a sync id has never been uploaded, so it is sent as a create. */
    override fun getNewCategories(data: SyncData): List<CategoryInsert> =
        categoryDb.getDirtyCategories(data.account()) { if (it.syncId == null) it.toInsert() else null }.filterNotNull()

    override fun getDirtyCategories(data: SyncData): List<CategoryUpdate> =
        categoryDb.getDirtyCategories(data.account()) { if (it.syncId != null) it.toUpdate() else null }.filterNotNull()

    override fun getDeletedCategories(data: SyncData): List<String> = categoryDb.getDeletedCategories(data.account())

    override fun doesCategoryExist(data: SyncData, id: String): Boolean =
        categoryDb.getCategory(data.account(), id) { it.syncId } != null

    override fun insert(data: SyncData, category: Category) {
        categoryDb.insert(data.account(), category.id, category.displayName, category.color.hex?.asColor() ?: 0)
    }

    override fun update(data: SyncData, category: Category, localId: Long?) {
        categoryDb.update(data.account(), category.id, localId, category.displayName, category.color.hex?.asColor() ?: 0)
    }

    override fun delete(data: SyncData, id: String) {
        categoryDb.delete(data.account(), id)
    }

    override fun deleteEverythingExcept(data: SyncData, ids: List<String>) {
        categoryDb.deleteEverythingExcept(data.account(), ids)
    }
}

/**
 * The name of the preset whose colour the category has; a colour that is no preset's is `none`.
 */
internal val AndroidCategory.colorKey: String
    get() = CategoryColor.values().firstOrNull { it.hex != null && it.hex?.asColor() == color }?.name
        ?: CategoryColor.none.name
