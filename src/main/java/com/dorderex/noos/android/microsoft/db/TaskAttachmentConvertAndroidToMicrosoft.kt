/*
 * Converts a locally stored attachment into the insert model sent to the Microsoft side, folding
 * local provider kinds that get no dedicated remote type into the catch-all other type.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.tasks.AndroidAttachment
import com.dorderex.noos.android.db.tasks.AndroidAttachment.AttachmentProvider
import com.dorderex.noos.microsoft.model.ReferenceAttachment.ProviderType
import com.dorderex.noos.microsoft.model.ReferenceAttachmentInsert

fun AndroidAttachment.toInsert(): ReferenceAttachmentInsert {
    return ReferenceAttachmentInsert(
            this.localId,
            this.name,
            this.sourceUrl,
            this.isFolder,
            this.provider.toProviderType(),
            this.thumbnailUrl,
            this.mimeType
    )
}

/**
 * Google Drive, Dropbox and Box all become other here, and so does OTHER.
 */
private fun AttachmentProvider.toProviderType(): ProviderType = when (this) {
    AttachmentProvider.GOOGLE_DRIVE -> ProviderType.other
    AttachmentProvider.DROPBOX -> ProviderType.other
    AttachmentProvider.ONE_DRIVE_CONSUMER -> ProviderType.oneDriveConsumer
    AttachmentProvider.ONE_DRIVE_BUSINESS -> ProviderType.oneDriveBusiness
    AttachmentProvider.BOX -> ProviderType.other
    AttachmentProvider.OTHER -> ProviderType.other
    // A LOCAL attachment has no remote form, so toInsert throws for it and callers must keep such
    // attachments out.
    AttachmentProvider.LOCAL -> throw IllegalArgumentException("local attachments are unsupported")
}
