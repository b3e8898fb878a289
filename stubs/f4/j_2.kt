// Stand-in for the host: a small integer helper (d = the larger of two counts).
package f4

@Suppress("ClassName")
object j_2 {
    fun d(a: Int, b: Int): Int = if (a >= b) a else b
}
