/*
 * Lets DesktopVpnCore tests launch a real child process. script() writes an executable shell
 * wrapper that logs its arguments and runs main() on the current JVM with the test classpath. main
 * reads the config named by `run -c` and exits with an error at once if there is a reject
 * outbound. Otherwise it holds a loopback listener on each inbound port until the process is
 * killed.
 */
package xyz.obnorel.client.desktop.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/**
 * Test helper standing in for the xray binary: `run -c <file>` listens on every inbound port of the
 * config until killed; `api …` exits 0. A config with an outbound tagged `reject` makes
 * `run` fail at once, as a core does with a bad config.
 */
object FakeCore {
    /**
     * JvmStatic gives the object a static main that the java launcher can start by class name.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.firstOrNull() != "run") return
        // args[2] is the path that follows "run -c".
        val config = Json.parseToJsonElement(Files.readString(Path.of(args[2]))).jsonObject
        if (config["outbounds"]!!.jsonArray.any { it.jsonObject["tag"]!!.jsonPrimitive.content == "reject" }) {
            System.err.println("Failed to start: infra/conf: rejected")
            // The error line goes to stderr, and the non-zero exit happens before any port is
            // bound. DesktopVpnCoreTest expects this to be recorded as CONFIG_REJECTED.
            kotlin.system.exitProcess(23)
        }
        for (inbound in config["inbounds"]!!.jsonArray) {
            val port = inbound.jsonObject["port"]!!.jsonPrimitive.content.toInt()
            val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
            // Each connection is accepted and closed at once, because an accepting port is all the
            // tests check.
            thread { while (true) server.accept().close() }
        }
        // Keeps the process alive until it is destroyed.
        Thread.sleep(Long.MAX_VALUE)
    }

    /** A shell script in [dir] that logs its arguments to `calls.log` and runs [main] on this JVM. */
    fun script(dir: Path): Path {
        // The path of the running java executable, so the wrapper starts the same JVM.
        val java = ProcessHandle.current().info().command().get()
        val script = dir.resolve("xray")
        Files.writeString(
            script,
            "#!/bin/sh\necho \"\$*\" >> '${dir.resolve("calls.log")}'\n" +
                "exec '$java' -cp '${System.getProperty("java.class.path")}' ${FakeCore::class.java.name} \"\$@\"\n",
        )
        script.toFile().setExecutable(true)
        return script
    }
}
