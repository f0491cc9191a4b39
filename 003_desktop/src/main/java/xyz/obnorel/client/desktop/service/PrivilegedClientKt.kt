@file:JvmName("PrivilegedClientKt")

package xyz.obnorel.client.desktop.service

import java.io.InputStream
import java.io.OutputStream

/** Оборачивает подключение к именованной трубе в канал протокола службы. */
fun WindowsPipe.Connection.asLink(): PrivilegedLink = object : PrivilegedLink {
    // Each access goes straight to the connection, so the link holds no streams of its own.
    override val input: InputStream get() = this@asLink.input
    override val output: OutputStream get() = this@asLink.output
    override fun close() = this@asLink.close()
}
