// Stand-in for the printer maker's file logger (a separate library, not served): it appends the
// header and each log line to one file in the directory it is initialised with.
package com.starmicronics.starlogger

import java.io.File

class StarLogger private constructor() {
    companion object {
        val instance = StarLogger()
    }

    private var file: File? = null

    /**
     * Creates the directory and picks a new file in it; later writes go there.
     */
    @Synchronized
    fun initialize(dirPath: String) {
        val dir = File(dirPath).also { it.mkdirs() }
        file = File(dir, "log_${System.currentTimeMillis()}.txt")
    }

    @Synchronized
    fun setHeader(text: String) {
        write(text)
    }

    /**
     * Appends one line; does nothing before initialize.
     */
    @Synchronized
    fun write(line: String) {
        val target = file ?: return
        target.parentFile?.mkdirs()
        target.appendText("$line\n")
    }
}
