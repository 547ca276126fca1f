/*
 * Body of the master-categories listing, with every category in value.
 */
package com.dorderex.noos.microsoft.api

import com.dorderex.noos.microsoft.model.Category
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CategoriesResponse(val value: List<Category>)
