/*
 * Holds the proportions and fill flag for drawing a mark, plus two shared presets.
 */
package xyz.obnorel.client.design

data class MarkStyle(
    val stroke: Float = 0.13f,
    val corner: Float = 0.22f,
    val hinge: Float = 0.32f,
    val edge: Float = 0.72f,
    val hingeTop: Float = 0.22f,
    val edgeTop: Float = 0.10f,
    val filled: Boolean = false,
) {
    companion object {
        val Default = MarkStyle()
        /**
         * Legacy changes every number from the defaults but keeps filled false.
         */
        val Legacy = MarkStyle(
            stroke = 0.10f,
            corner = 0.20f,
            hinge = 0.36f,
            edge = 0.66f,
            hingeTop = 0.26f,
            edgeTop = 0.16f,
            filled = false,
        )
    }
}
