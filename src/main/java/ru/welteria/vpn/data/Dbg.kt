package ru.welteria.vpn.data

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A small in-memory debug log, capped at LIMIT lines and mirrored to logcat.
 */
object Dbg {
    /**
     * Caps both the in-memory log and the number of logcat lines returned.
     */
    private const val LIMIT = 400
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** New lines go to the END. A snapshot list, so the screen recomposes on append. */
    val lines = mutableStateListOf<String>()

    fun log(tag: String, message: String) {
        val line = "${synchronized(clock) { clock.format(Date()) }}  $tag: $message"
        Log.i("NOTFOUND/$tag", message)
        synchronized(lines) {
            lines.add(line)
            // Oldest lines drop from the front, so appending line 401 removes line 1.
            while (lines.size > LIMIT) lines.removeAt(0)
        }
    }

    /** Logs the error's message (or class name) followed by the start of its stack trace. */
    fun error(tag: String, error: Throwable) {
        // Keep only the first 12 lines of the trace.
        val where = error.stackTraceToString().lineSequence().take(12).joinToString("\n")
        log(tag, "${error.message ?: error.javaClass.simpleName}\n$where")
    }

    fun clear() = synchronized(lines) { lines.clear() }

    /** The whole log as one pastable block. */
    fun text(): String = synchronized(lines) { lines.joinToString("\n") }

    /** Recent lines of this process's logcat. On failure, a single line
     *  describing the error. */
    suspend fun logcat(): List<String> = withContext(Dispatchers.IO) {
        try {
            val pid = android.os.Process.myPid()
            // -d dumps the buffer and exits, so the read below ends; --pid keeps only this
            // process's lines.
            val p = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-v", "time", "--pid=$pid")
            )
            val out = p.inputStream.bufferedReader().use { it.readLines() }
            p.destroy()
            out.takeLast(LIMIT)
        } catch (t: Throwable) {
            // Any Throwable becomes a one-line result, so callers never see an exception.
            listOf("logcat: ${t.message ?: t.javaClass.simpleName}")
        }
    }
}
