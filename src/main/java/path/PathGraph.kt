package path

import math.Vector2

/**
 * The walkways of the village: nodes with ground positions joined by edges. Finds the shortest
 * way between nodes and the node nearest to a ground position.
 */
class PathGraph {
    private val nodes = LinkedHashMap<Int, PathNode>()

    val size: Int
        get() = nodes.size

    fun addNode(node: PathNode) {
        // The same id replaces the node; existing edges still point at that id.
        nodes[node.id] = node
    }

    fun connect(a: Int, b: Int) {
        val na = getNode(a)
        val nb = getNode(b)
        // Edges go both ways with no duplicates; an unknown id throws first.
        if (!na.neighbours.contains(b)) na.neighbours.add(b)
        if (!nb.neighbours.contains(a)) nb.neighbours.add(a)
    }

    fun getNode(i: Int): PathNode = nodes[i] ?: throw IllegalArgumentException("No path node $i")

    fun getPoint(i: Int): PathNode = getNode(i)

    fun node(i: Int): PathNode = getNode(i)

    fun getLocation(i: Int): PathNode = getNode(i)

    operator fun get(i: Int): PathNode = getNode(i)

    fun hasNode(i: Int): Boolean = nodes.containsKey(i)

    fun containsNodes(ids: List<Int>): Boolean = ids.all { nodes.containsKey(it) }

    /**
     * The graph of the given nodes and the edges among them.
     */
    fun subGraph(ids: List<Int>): PathGraph {
        val g = PathGraph()
        for (id in ids) {
            // Ids not in this graph are skipped, and positions are copied into new nodes.
            val n = nodes[id] ?: continue
            val p = n.getPosition()
            g.addNode(PathNode(id, p.data[0], p.data[1]))
        }
        for (id in ids) {
            val n = nodes[id] ?: continue
            for (m in n.neighbours) {
                // Only edges with both ends in the subgraph are kept.
                if (g.hasNode(m)) g.connect(id, m)
            }
        }
        return g
    }

    fun findNearest(x: Float, z: Float): Int {
        var best = -1
        var bestD = Float.MAX_VALUE
        for (n in nodes.values) {
            val d = n.distanceTo(x, z)
            // Strict <, so on a tie the node added first wins.
            if (d < bestD) {
                bestD = d
                best = n.id
            }
        }
        // An empty graph throws IllegalStateException.
        check(best >= 0) { "empty path graph" }
        return best
    }

    fun findNearest(pos: Vector2): Int = findNearest(pos.data[0], pos.data[1])

    /**
     * The shortest way from node [from] to node [to], both included.
     */
    fun findPath(from: Int, to: Int): List<Int> {
        // Both ends are checked first, so an unknown id throws IllegalArgumentException.
        getNode(from)
        getNode(to)
        val dist = HashMap<Int, Float>()
        val prev = HashMap<Int, Int>()
        val open = HashSet<Int>()
        dist[from] = 0f
        open.add(from)
        while (open.isNotEmpty()) {
            // Dijkstra with a linear scan for the closest open node; edge length is the distance
            // between node positions.
            val u = open.minByOrNull { dist[it] ?: Float.MAX_VALUE }!!
            open.remove(u)
            // Once the target leaves the open set its distance is final.
            if (u == to) break
            val nu = getNode(u)
            for (v in nu.neighbours) {
                val alt = dist.getValue(u) + nu.distanceTo(getNode(v))
                if (alt < (dist[v] ?: Float.MAX_VALUE)) {
                    dist[v] = alt
                    prev[v] = u
                    open.add(v)
                }
            }
        }
        // An unreachable target gives just [from, to], which is a straight line and not a walk
        // along edges.
        if (from != to && !prev.containsKey(to)) {
            // not joined: go straight
            return listOf(from, to)
        }
        val path = ArrayList<Int>()
        var c = to
        path.add(c)
        // Walks prev back from the target and then reverses. E.g. [2, 3, 40, 41] becomes 41 → 2;
        // from == to gives [from].
        while (c != from) {
            c = prev.getValue(c)
            path.add(c)
        }
        path.reverse()
        return path
    }

    /**
     * The way from the node nearest to the ground position to node [to]; the first entry is that
     * nearest node.
     */
    fun findPath(pos: Vector2, to: Int): List<Int> = findPath(findNearest(pos), to)

    companion object {
        /**
         * The village's own graph, nodes 0..43.
         */
        fun createVillage(): PathGraph = VillagePaths.createGraph()

        /**
         * One shared village graph (its positions are read as copies, so sharing is safe).
         */
        val village: PathGraph by lazy { createVillage() }
    }
}
