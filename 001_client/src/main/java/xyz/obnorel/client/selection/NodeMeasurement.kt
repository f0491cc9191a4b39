/*
 * One mbps reading keyed by nodeId; node is optional, defaulting to null.
 */
package xyz.obnorel.client.selection

data class NodeMeasurement(val nodeId: String, val mbps: Double, val node: String? = null)
