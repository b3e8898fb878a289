// Stand-in for the host: a small collection helper.
package o3

object CollectionsUtil {
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}
