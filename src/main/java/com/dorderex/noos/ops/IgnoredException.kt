package com.dorderex.noos.ops

/** Ends an operation whose work a nested run has already done. */
class IgnoredException : Exception()
