package xyz.obnorel.client.design

// The visible ring as projected points: closed `fills` and open `coasts`
// segments. It counts as empty when it has no fills.
class VisibleRing(val fills: List<List<ProjectedPoint>>, val coasts: List<List<ProjectedPoint>>) {
    /**
     * Coasts alone don't count: a ring with only coasts is empty.
     */
    fun isEmpty(): Boolean = fills.isEmpty()
}
