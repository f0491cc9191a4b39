package xyz.obnorel.client.design

/** Одно замкнутое кольцо полигона. [interiorOnLeft] — лежит ли внутренность
 * слева от обхода вершин. */
internal class Ring(val points: List<GeoPoint>, val interiorOnLeft: Boolean)
