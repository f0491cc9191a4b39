package xyz.obnorel.client.desktop.core

/**
 * Counts from one startup sweep: [killed] duplicates of OUR core were
 * terminated, [failed] were found but could not be (keep both facts so the
 * log can distinguish "nothing was running" from "the reap didn't work").
 */
internal data class OrphanReap(val killed: Int, val failed: Int)
