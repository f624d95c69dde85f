/*
 * Sets up one shared logger that writes to a "logs" folder under the app's files directory, with a
 * header listing OS level, device model, package name and library version. getInstance must be
 * called first, since it runs the setup. addStringToHeader can add text before start. The first
 * start call hands the combined header to StarLogger. start and stop only flip the shared
 * isLogging flag.
 */
package com.starmicronics.stario10

import android.content.Context
import android.os.Build
import com.starmicronics.starlogger.StarLogger
import java.io.File

class StarIO10Logger private constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
    companion object {
        internal var isLogging = false
        private var logHeaderString: String? = null
        private var extraHeader: String? = null

        @Volatile
        private var instance: StarIO10Logger? = null

        private fun initialize(context: Context) {
            val baseDirectory = context.filesDir
            val starIO10Directory = File(baseDirectory, "com.starmicronics.stario10").also {
                it.mkdirs()
            }
            val logsDir = File(starIO10Directory, "logs")

            StarLogger.instance.initialize(logsDir.path)

            logHeaderString = getEnvironmentInformationString(context)
        }

        private fun getEnvironmentInformationString(context: Context): String {
            return """
            - OS: ${Build.VERSION.SDK_INT}
            - Device: ${Build.MODEL}
            - App: ${context.packageName}
            - StarIO10 Version: 1.0.0
            
            """.trimIndent()
        }

        internal fun addStringToHeader(string: String) {
            // Appends rather than replaces, treating a null header as empty: adding "a" then "b"
            // gives "ab".
            extraHeader = "${extraHeader ?: ""}$string"
        }

        /**
         * Singleton object.
         */
        fun getInstance(context: Context): StarIO10Logger {
            // Double-checked locking. initialize runs inside the lock before the @Volatile
            // instance is set, so a thread that sees a non-null instance also sees the finished
            // setup.
            return instance ?: synchronized(this) {
                instance ?: StarIO10Logger(context).also {
                    initialize(context)
                    instance = it
                }
            }
        }
    }

    private var started: Boolean = false

    fun start() {
        // The header goes out only on the first start, because started is set even when both parts
        // are null; text added later with addStringToHeader is never written.
        if (!started && (logHeaderString != null || extraHeader != null)) {
            StarLogger.instance.setHeader("${logHeaderString ?: ""}${extraHeader ?: ""}")
        }

        started = true
        isLogging = true
    }

    fun stop() {
        isLogging = false
    }
}
