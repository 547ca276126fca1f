/*
 * Maps the remote attachment provider type back to the local provider enum; the when is an
 * expression without else, so every remote type needs its own branch here.
 */
package com.dorderex.noos.android.microsoft.db

import com.dorderex.noos.android.db.tasks.AndroidAttachment
import com.dorderex.noos.microsoft.model.ReferenceAttachment

fun ReferenceAttachment.ProviderType.toTaskProvider(): AndroidAttachment.AttachmentProvider = when (this) {
    ReferenceAttachment.ProviderType.oneDriveConsumer -> AndroidAttachment.AttachmentProvider.ONE_DRIVE_CONSUMER
    ReferenceAttachment.ProviderType.oneDriveBusiness -> AndroidAttachment.AttachmentProvider.ONE_DRIVE_BUSINESS
    ReferenceAttachment.ProviderType.dropbox -> AndroidAttachment.AttachmentProvider.DROPBOX
    ReferenceAttachment.ProviderType.other -> AndroidAttachment.AttachmentProvider.OTHER
}
