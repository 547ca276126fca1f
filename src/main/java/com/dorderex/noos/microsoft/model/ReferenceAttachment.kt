/*
 * Models an attachment that points to a file or folder by URL; Moshi generates its JSON adapter.
 */
package com.dorderex.noos.microsoft.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReferenceAttachment(
  val id: String,
  val name: String,
  val sourceUrl: String,
  val isFolder: Boolean,
  val providerType: ProviderType,
  val thumbnailUrl: String?,
  val contentType: String?
) {
  /**
   * Moshi's built-in enum adapter matches these constants by their exact names.
   */
  @JsonClass(generateAdapter = false)
  enum class ProviderType {
    other,
    oneDriveBusiness,
    oneDriveConsumer,
    dropbox
  }
}
