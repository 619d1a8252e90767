// Stand-in for the cloud object store behind the app's presigned upload URLs: a small HTTP server
// on a loopback port that takes PUTs and keeps each object's bytes in a folder.
// Usage: UploadTargetServer PORT FOLDER
package uploadtarget

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64

/** Starts the server on 127.0.0.1:[port], storing objects under [folder]; returns it running. */
fun startUploadTarget(port: Int, folder: File): HttpServer {
  val root = folder.canonicalFile.apply { mkdirs() }
  val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  server.createContext("/") { exchange -> exchange.use { respond(it, store(it, root)) } }
  server.start()
  return server
}

/** Stores one PUT; returns the status and, for a stored object, its ETag. */
private fun store(exchange: HttpExchange, root: File): Pair<Int, String?> {
  if (exchange.requestMethod != "PUT") return 405 to null
  val body = exchange.requestBody.readBytes()
  val md5 = MessageDigest.getInstance("MD5").digest(body)
  val contentMd5 = exchange.requestHeaders.getFirst("Content-MD5")
  if (contentMd5 != null && contentMd5 != Base64.getEncoder().encodeToString(md5)) return 400 to null
  val target = File(root, exchange.requestURI.path.trimStart('/')).canonicalFile
  if (!target.path.startsWith(root.path + File.separator)) return 400 to null
  if (exchange.requestHeaders.getFirst("If-None-Match") == "*" && target.exists()) return 412 to null
  target.parentFile.mkdirs()
  target.writeBytes(body)
  return 200 to "\"${md5.joinToString("") { "%02x".format(it) }}\""
}

private fun respond(exchange: HttpExchange, outcome: Pair<Int, String?>) {
  val (status, etag) = outcome
  etag?.let { exchange.responseHeaders.add("ETag", it) }
  exchange.sendResponseHeaders(status, -1)
  println("${exchange.requestMethod} ${exchange.requestURI} -> $status${etag?.let { " $it" } ?: ""}")
}

fun main(args: Array<String>) {
  require(args.size == 2) { "usage: UploadTargetServer PORT FOLDER" }
  startUploadTarget(args[0].toInt(), File(args[1]))
  println("upload target on http://127.0.0.1:${args[0]}/, storing in ${args[1]}")
}
