package character

import kotlin.math.roundToInt

/**
 * The character's mood: one intensity in 0..1 from which the scenes read activity, calmness,
 * the discrete level and the gates. A mood at or above one half is active; it then asks
 * the scenes for the reset step before they walk in.
 */
class CharacterHandle(intensity: Float = 0.5f) {
    var intensity: Float = intensity.coerceIn(0f, 1f)
        set(value) {
            // Every write is clamped to 0..1: 1.4 becomes 1 and -0.2 becomes 0.
            field = value.coerceIn(0f, 1f)
        }

    val activity: Float
        get() = intensity

    val calmness: Float
        get() = 1f - intensity

    /**
     * The mood step 0..3.
     */
    @get:JvmName("getLevelStep")
    val level: Int
        get() = (intensity * 3f).roundToInt()

    /**
     * The mood as a 0..1 value.
     */
    fun getLevel(): Float = intensity

    /**
     * Strictly above 0.75, so exactly 0.75 does not count as hurried.
     */
    val isHurried: Boolean
        get() = intensity > 0.75f

    var needsReset: Boolean = false

    /**
     * The JVM name keeps the getter apart from the function isActive(). Exactly 0.5 counts as
     * active.
     */
    @get:JvmName("getIsActive")
    val isActive: Boolean
        get() = intensity >= 0.5f

    fun isActive(): Boolean = isActive

    fun isEnabled(): Boolean = isActive

    fun isHappy(): Boolean = isActive

    fun isLow(): Boolean = intensity < 0.25f
}
