package de.velterio.app.sync

import java.net.InetAddress
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer

internal fun startServer() = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

internal val MockWebServer.baseUrl get() = url("/").toString().trimEnd('/')

internal fun reply(code: Int, body: String = "") = MockResponse.Builder().code(code).body(body).build()
