/*
 * Serializable set of three routing profiles that a RuRouting selects.
 */
package xyz.obnorel.client.core

import kotlinx.serialization.Serializable

/**
 * NONE makes RuRouting.isEmpty true even when its domain lists are filled.
 */
@Serializable
enum class RuRoutingProfile { NORMAL, WHITELIST, NONE }
