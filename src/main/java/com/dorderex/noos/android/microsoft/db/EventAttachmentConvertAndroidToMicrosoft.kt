/*
 * Converts a locally stored attachment into the insert payload for a remote reference attachment.
 * Its fields are passed by position, so they must stay in the order the insert type's constructor
 * expects. The provider is mapped separately by the private helper below.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.AndroidAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert

fun AndroidAttachment.toInsert() = ReferenceAttachmentInsert(
    localId, name, sourceUrl, isFolder, provider.toProviderType(), thumbnailUrl, mimeType
)

/**
 * Only the two OneDrive variants keep a distinct remote provider type. Google Drive, Dropbox, Box,
 * local and other all become `other`, so the original provider cannot be recovered from the remote
 * value.
 */
private fun AndroidAttachment.AttachmentProvider.toProviderType() = when (this) {
    AndroidAttachment.AttachmentProvider.GOOGLE_DRIVE -> ReferenceAttachment.ProviderType.other
    AndroidAttachment.AttachmentProvider.DROPBOX -> ReferenceAttachment.ProviderType.other
    AndroidAttachment.AttachmentProvider.ONE_DRIVE_CONSUMER -> ReferenceAttachment.ProviderType.oneDriveConsumer
    AndroidAttachment.AttachmentProvider.ONE_DRIVE_BUSINESS -> ReferenceAttachment.ProviderType.oneDriveBusiness
    AndroidAttachment.AttachmentProvider.BOX -> ReferenceAttachment.ProviderType.other
    AndroidAttachment.AttachmentProvider.OTHER -> ReferenceAttachment.ProviderType.other
    AndroidAttachment.AttachmentProvider.LOCAL -> ReferenceAttachment.ProviderType.other
}
