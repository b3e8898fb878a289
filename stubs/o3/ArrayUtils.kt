// Stand-in for the host: a small array helper.
package o3

object ArrayUtils {
    fun <T> contains(array: Array<T>, value: T): Boolean = array.contains(value)
}
