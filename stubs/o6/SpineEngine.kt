// Stand-in for the host: the native skeleton runtime (manager ids and the live spine caches; no native code).
package o6

import threading.ThreadController

object SpineEngine {
    val runtime = Runtime()

    class Runtime {
        val bridge = Bridge()

        /** Live spine caches and the host (thread controller) each was made on. */
        internal val liveCaches = LinkedHashMap<Any, Any?>()

        /** True when [managerId] is a live manager and every spine cache of its host has been disposed. */
        fun checkConsistency(managerId: Long): Boolean {
            if (!bridge.isLive(managerId)) return false
            val host = bridge.hostOf(managerId)
            return liveCaches.values.none { it === host }
        }

        fun registerCache(cache: Any) {
            liveCaches[cache] = ThreadController.current
        }

        fun unregisterCache(cache: Any) {
            liveCaches.remove(cache)
        }
    }

    class Bridge {
        private var nextId = 1L
        private val managers = LinkedHashMap<Long, Any?>()

        fun createSpineManager(): Long {
            val id = nextId++
            managers[id] = ThreadController.current
            return id
        }

        fun destroySpineManager(id: Long) {
            check(managers.containsKey(id)) { "spine manager $id is not live" }
            managers.remove(id)
        }

        fun isLive(id: Long) = managers.containsKey(id)

        internal fun hostOf(id: Long): Any? = managers[id]
    }
}
