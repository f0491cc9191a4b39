/*
 * Defines one internal string constant that gives the module's name.
 */
package xyz.obnorel.client

internal const val MODULE_NAME = "opendoor-shared"
