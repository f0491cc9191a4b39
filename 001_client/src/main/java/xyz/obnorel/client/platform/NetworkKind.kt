/*
 * Lists the four connection types that NetworkInfo.kind can report.
 */
package xyz.obnorel.client.platform

enum class NetworkKind { WIFI, CELLULAR, ETHERNET, UNKNOWN }
