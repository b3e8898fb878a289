// Stand-in for the host: the engine's log functions (log, logInfo, logDebug, severe), printing to stdout.
package rs.core

/** Where log lines go; the start program and tests may replace it. */
object LogOutput {
    var sink: (String) -> Unit = { println(it) }
    var debugEnabled = true
    val counts = HashMap<String, Int>()

    fun write(level: String, message: Any?) {
        counts[level] = (counts[level] ?: 0) + 1
        if (level == "DEBUG" && !debugEnabled) return
        sink(if (level == "INFO") message.toString() else "$level: $message")
    }
}

fun log(message: Any?) = LogOutput.write("INFO", message)

fun logInfo(message: Any?) = LogOutput.write("INFO", message)

fun logDebug(message: Any?) = LogOutput.write("DEBUG", message)

fun severe(message: Any?) = LogOutput.write("SEVERE", message)
