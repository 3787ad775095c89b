/*
 * The recorders' collector: a TCP server on 127.0.0.1 that speaks the collector's side of the
 * agent's CollectorClient. A recorder's first line is its hello, checked against the token; a good
 * one is welcomed and handed to the app (RecorderHello.forHost()) as a `recorder` event, every later
 * line follows as a `recorder` event, and the end of the connection gives `recorder-gone`. A lease
 * line goes to every recorder twice per lease, so a quiet recording is not taken as gone.
 */
package com.altatix.tracer.sidecar

import com.altatix.client.Json
import com.altatix.tracer.protocol.CollectorInfo
import com.altatix.tracer.protocol.Message
import java.io.IOException
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import tools.jackson.databind.JsonNode

internal class Collector {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val token = UUID.randomUUID().toString().replace("-", "")
    val info = CollectorInfo("127.0.0.1:${server.localPort}", token)

    /** The welcomed recorders, by connection id: the writer of each socket. */
    private val recorders = ConcurrentHashMap<String, Writer>()

    init {
        thread(isDaemon = true, name = "collector") {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true, name = "recorder") { runCatching { serve(socket) } }
            }
        }
        thread(isDaemon = true, name = "collector-lease") {
            while (true) {
                Thread.sleep(LEASE_MS / 2)
                for (writer in recorders.values) runCatching { write(writer, LEASE) }
            }
        }
    }

    /** Writes [line] to the recorder [connection]. */
    fun send(connection: String, line: String) {
        val writer = recorders[connection] ?: throw Refused("No recorder is connected as $connection.")
        write(writer, line)
    }

    private fun write(writer: Writer, line: String) = synchronized(writer) {
        writer.write(line)
        writer.write("\n")
        writer.flush()
    }

    private fun serve(socket: Socket): Unit = socket.use {
        val input = socket.getInputStream().bufferedReader()
        val writer = socket.getOutputStream().bufferedWriter()
        val hello = runCatching { Json.mapper.readValue(input.readLine(), RecorderHello::class.java) }.getOrNull()
        if (hello == null || hello.type != "hello" || hello.token != token) {
            write(writer, Json.write(mapOf("type" to "refused", "message" to "The token does not match this collector's.")))
            return
        }
        val connection = UUID.randomUUID().toString()
        write(writer, WELCOME)
        recorders[connection] = writer
        val helloLine: JsonNode = Json.mapper.valueToTree(hello.forHost())
        Out.send(Message(event = "recorder", connection = connection, line = helloLine, dropped = 0))
        var reason = "The program disconnected."
        var dropped = 0
        try {
            while (true) {
                val line = input.readLine() ?: break
                val node = runCatching { Json.mapper.readTree(line) }.getOrNull()
                if (node == null || !node.isObject) {
                    dropped++
                    continue
                }
                Out.send(Message(event = "recorder", connection = connection, line = node, dropped = dropped))
                dropped = 0
            }
        } catch (e: IOException) {
            reason = "The connection to the program failed: ${e.message}"
        } finally {
            recorders.remove(connection)
        }
        Out.send(Message(event = "recorder-gone", connection = connection, reason = reason))
    }

    private companion object {
        const val LEASE_MS = 5000L
        val WELCOME = """{"type":"welcome","limits":{"batchEvents":4096,"flushMs":25,"leaseMs":$LEASE_MS}}"""
        const val LEASE = """{"type":"lease"}"""
    }
}
