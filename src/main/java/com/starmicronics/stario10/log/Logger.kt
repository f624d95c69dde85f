/*
 * Builds log entries tagged with the calling class, method and line, found by walking the current
 * thread's stack. It also turns statuses, errors, byte data and parameter lists into labelled
 * strings through ValueFormatter. The caller lookup relies on every Logger frame sharing the
 * Logger class-name prefix.
 */
package com.starmicronics.stario10.log

import app.printer.session.log.LogEntry
import app.util.ValueFormatter
import com.starmicronics.stario10.StarPrinterStatus

class Logger {
    companion object {
        /**
         * With no caller frame found, the entry gets "Unknown" for class and method and 0 for
         * line.
         */
        fun createEntry(sender: Any): LogEntry {
            val element = findCallerElement()

            var name = "Unknown"
            var method = element?.methodName ?: "Unknown"
            var line = element?.lineNumber ?: 0

            if (element != null) {
                name = element.className ?: "Unknown"
            }

            return LogEntry(sender, name, method, line)
        }

        // Returns the first stack frame that follows the Logger frames, i.e. the caller.
        fun findCallerElement(): StackTraceElement? {
            val stackTraceElements = Thread.currentThread().stackTrace

            var findCaller = false

            for (element in stackTraceElements) {
                // The prefix match also covers the companion class, so its frames are skipped too.
                // Frames above Logger, such as Thread.getStackTrace, are passed over because
                // findCaller is still false.
                if (element.className.startsWith("com.starmicronics.stario10.log.Logger")) {
                    findCaller = true
                    continue
                }

                if (findCaller) {
                    return element
                }
            }

            return null
        }

        fun formatStatus(status: StarPrinterStatus): String {
            return "Status - ${ValueFormatter.format(status)}"
        }

        fun formatError(e: Exception): String {
            return "Error - ${ValueFormatter.format(e)}"
        }

        fun formatReceived(data: List<Byte>): String {
            return "Received - ${ValueFormatter.format(data)}"
        }

        /**
         * Returns an empty string for no arguments. For two arguments the result is "Parameter - "
         * followed by both formatted values joined by ", ", and a null still yields an entry.
         */
        fun formatParameters(vararg args: Any?): String {
            val parameterStrArray: MutableList<String> = arrayListOf()
            for (parameter in args) {
                parameterStrArray.add(ValueFormatter.format(parameter))
            }

            return if (parameterStrArray.isEmpty()) {
                ""
            } else {
                "Parameter - ${parameterStrArray.joinToString(", ")}"
            }
        }

        fun formatWrite(data: List<Byte>): String {
            return "Write - ${ValueFormatter.format(data)}"
        }
    }
}
