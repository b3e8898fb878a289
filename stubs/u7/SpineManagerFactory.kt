// Stand-in for the host: the spine cache factory; a cache holds the play state of the part's skeletons.
package u7

import o6.SpineEngine

object SpineManagerFactory {
    fun create(renderer: Any): SpineCache = SpineCache(renderer)
}

class SpineCache internal constructor(val renderer: Any) {
    var isPlaying = false
        private set
    var isDisposed = false
        private set

    init {
        SpineEngine.runtime.registerCache(this)
    }

    fun setPlay(play: Boolean) {
        check(!isDisposed) { "spine cache is disposed" }
        isPlaying = play
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        isPlaying = false
        SpineEngine.runtime.unregisterCache(this)
    }
}
