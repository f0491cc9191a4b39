/*
 * Holds one geographic position as a latitude and longitude pair.
 */
package xyz.obnorel.client.design

/**
 * Equality compares both values; neither value is range-checked.
 */
data class GeoPoint(val lat: Double, val lon: Double)
