package com.dorderex.noos.ops

/** A server refused an operation; [reauthenticate] when the user has to sign in again. */
class SyncException(val reauthenticate: Boolean, message: String) : Exception(message)
