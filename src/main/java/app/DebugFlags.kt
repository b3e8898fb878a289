package app

/**
 * The debug switches of the village. isDebug, debug and enabled are one switch; the time scale
 * slows or speeds up the scenes that read it.
 */
object DebugFlags {
    var isDebug: Boolean = false
    var isScriptDebug: Boolean = false
    var testMode: Boolean = false
    var snowmanTest: Boolean = false
    var skipGroundLight: Boolean = false
    var speedScale: Float = 1f

    var debug: Boolean
        get() = isDebug
        /**
         * The setter is renamed on the JVM because isDebug's setter already has the name setDebug.
         */
        @JvmName("setDebugSwitch")
        set(value) {
            isDebug = value
        }

    var enabled: Boolean
        get() = isDebug
        set(value) {
            isDebug = value
        }

    fun timeScale(): Float = speedScale
}
