/*
 * Maps a remote reference-attachment provider type back onto the local attachment provider enum.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.AndroidAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachment

fun ReferenceAttachment.ProviderType.toEventProvider() = when (this) {
    ReferenceAttachment.ProviderType.oneDriveConsumer -> AndroidAttachment.AttachmentProvider.ONE_DRIVE_CONSUMER
    ReferenceAttachment.ProviderType.oneDriveBusiness -> AndroidAttachment.AttachmentProvider.ONE_DRIVE_BUSINESS
    // `dropbox` maps back to DROPBOX, but the local-to-remote direction sends DROPBOX as `other`.
    // A Dropbox attachment therefore comes back as OTHER after a round trip.
    ReferenceAttachment.ProviderType.dropbox -> AndroidAttachment.AttachmentProvider.DROPBOX
    ReferenceAttachment.ProviderType.other -> AndroidAttachment.AttachmentProvider.OTHER
}
