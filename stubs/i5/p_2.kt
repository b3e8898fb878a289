// Stand-in for the host: a small direction helper (d = signed factor of a direction: 1 -> +1, 2 -> -1).
package i5

@Suppress("ClassName")
object p_2 {
    fun d(direction: Int): Float = app.util.IntCounter.sign(direction).toFloat()

    fun d(value: Float): Float = Math.signum(value)
}
