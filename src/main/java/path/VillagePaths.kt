package path

/**
 * The village path nodes (id, x, z on the ground) and the walkways between them.
 * 2 is the house door, 34 the bench, 9 and 3 the ends of the yard, 18 the pond, 20 and 25 the
 * chicken yard, 8 the snowman spot, 39 the dog's kennel, 26 the cow pasture, 33 the tractor shed.
 */
object VillagePaths {
    /**
     * Ids run 0 to 43 in list order; every id used in edges and in the actors' home nodes must
     * appear here.
     */
    val nodes: List<Triple<Int, Float, Float>> = listOf(
        Triple(0, 150f, 480f),
        Triple(1, -150f, 490f),
        Triple(2, 0f, 400f),
        Triple(3, 300f, 420f),
        Triple(4, 550f, 430f),
        Triple(5, -350f, 540f),
        Triple(6, 800f, 440f),
        Triple(7, 1050f, 450f),
        Triple(8, -520f, 600f),
        Triple(9, -600f, 420f),
        Triple(10, -850f, 470f),
        Triple(11, -900f, 100f),
        Triple(12, 450f, 560f),
        Triple(13, 650f, 600f),
        Triple(14, -800f, 620f),
        Triple(15, -700f, 80f),
        Triple(16, -450f, 50f),
        Triple(17, -200f, 50f),
        Triple(18, 900f, 660f),
        Triple(19, 700f, 700f),
        Triple(20, 200f, 600f),
        Triple(21, -100f, 620f),
        Triple(22, 100f, 680f),
        Triple(23, 350f, 700f),
        Triple(24, -250f, 700f),
        Triple(25, 280f, 520f),
        Triple(26, 600f, 250f),
        Triple(27, 850f, 220f),
        Triple(28, 400f, 150f),
        Triple(29, -950f, 350f),
        Triple(30, -850f, 390f),
        Triple(31, -760f, 360f),
        Triple(32, -640f, 370f),
        Triple(33, 1100f, 300f),
        Triple(34, -300f, 430f),
        Triple(35, -1000f, 650f),
        Triple(36, 1000f, 560f),
        Triple(37, -680f, 290f),
        Triple(38, -520f, 300f),
        Triple(39, -380f, 330f),
        Triple(40, 100f, 280f),
        Triple(41, -100f, 300f),
        Triple(42, -1000f, 250f),
        Triple(43, -660f, 190f)
    )

    /**
     * One pair per walkway; a node is reachable only through the pairs that name it. Node 16 (the
     * pig) has only 15 and 17 as neighbours.
     */
    val edges: List<Pair<Int, Int>> = listOf(
        // the dog's round from the kennel
        39 to 38, 38 to 37, 37 to 43, 43 to 15, 15 to 11, 11 to 42, 42 to 29, 29 to 30, 30 to 31,
        31 to 32, 32 to 9,
        // the village road
        10 to 9, 10 to 42, 10 to 14, 9 to 34, 34 to 2, 2 to 3, 3 to 4, 4 to 6, 6 to 7, 7 to 33,
        33 to 27, 27 to 26, 26 to 4, 26 to 28, 28 to 3,
        // the yard
        2 to 1, 2 to 0, 1 to 5, 5 to 34, 5 to 8, 8 to 14, 14 to 35, 35 to 10, 1 to 21, 21 to 24,
        24 to 5, 21 to 22, 22 to 20, 20 to 25, 25 to 0, 25 to 3, 22 to 23, 23 to 19, 19 to 18,
        18 to 36, 36 to 7, 3 to 12, 12 to 13, 13 to 19, 12 to 25,
        // behind the house
        15 to 16, 16 to 17, 39 to 34, 41 to 2, 41 to 40, 40 to 3, 41 to 39
    )

    /**
     * The x band where the back fence runs (see ScriptBase.keepInBounds).
     */
    const val BOUNDARY_Z = 100f

    /**
     * Each call builds a fresh graph, so changes to one graph never reach another.
     */
    fun createGraph(): PathGraph {
        val graph = PathGraph()
        for ((id, x, z) in nodes) {
            graph.addNode(PathNode(id, x, z))
        }
        // Edges are connected only after every node is added, so both ends of each pair already
        // exist.
        for ((a, b) in edges) {
            graph.connect(a, b)
        }
        return graph
    }
}
