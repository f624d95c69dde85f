package app.printer.session.log

import com.starmicronics.stario10.StarIO10Logger
import com.starmicronics.starlogger.StarLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One log call site: the sender and the caller's class, method and line found by Logger. The
 * message block is evaluated only while logging is started.
 */
class LogEntry(
    val sender: Any,
    val className: String,
    val methodName: String,
    val line: Int,
) {
    fun log(message: () -> String) {
        if (!StarIO10Logger.isLogging) {
            return
        }

        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        StarLogger.instance.write("$time $className.$methodName($line) ${message()}")
    }
}
