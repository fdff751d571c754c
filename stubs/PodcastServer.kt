// Stand-in for the podcast's web server (runs and tests on this machine): on 127.0.0.1 it serves an
// RSS feed built from the .mp3 files of the folder it is given (title from the file name, date from
// its time) and the folder's files, among them the logo, logo.png, where the folder has one.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PodcastServer(private val folder: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            val body = if (name.endsWith(".rss")) feed().toByteArray() else File(folder, name).takeIf { it.isFile }?.readBytes()
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;")

    private fun feed(): String {
        val dates = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        val items = folder.listFiles { f -> f.name.endsWith(".mp3") }.orEmpty().sortedBy { it.lastModified() }
            .joinToString("") { f ->
                val url = "$origin/" + URLEncoder.encode(f.name, "UTF-8").replace("+", "%20")
                "<item><title>${escape(f.nameWithoutExtension)}</title>" +
                    "<pubDate>${dates.format(Date(f.lastModified()))}</pubDate>" +
                    "<enclosure url=\"${escape(url)}\" length=\"${f.length()}\" type=\"audio/mpeg\"/></item>"
            }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>" +
            "<title>${escape(folder.name)}</title>$items</channel></rss>"
    }

    override fun close() = server.stop(0)
}
