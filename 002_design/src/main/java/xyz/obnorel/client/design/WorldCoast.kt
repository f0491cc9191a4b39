package xyz.obnorel.client.design

/**
 * Land outlines for the globe: one flat lon, lat array per land polygon, read once from the
 * world-coast.txt resource (Natural Earth 110 m land; its header names the source).
 */
object WorldCoast {
    val rings: List<FloatArray> by lazy {
        WorldCoast::class.java.getResourceAsStream("world-coast.txt")!!.bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }
                .map { line -> line.trim().split(' ').map(String::toFloat).toFloatArray() }
                .toList()
        }
    }
}
