package com.example.kamehamehapodcast

import android.util.Xml
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/** Each RSS item with a title becomes an Episode, in feed order; a bad date counts as 0. */
fun parseFeed(xml: String): List<Episode> {
    val parser = Xml.newPullParser().apply { setInput(xml.reader()) }
    val dates = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
    val episodes = mutableListOf<Episode>()
    var fields: MutableMap<String, String>? = null
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
            "item" -> fields = mutableMapOf()
            "enclosure" -> fields?.set("url", parser.getAttributeValue(null, "url") ?: "")
            "title", "pubDate" -> fields?.set(parser.name, parser.nextText().trim())
        } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") {
            fields?.get("title")?.let { title ->
                val date = runCatching { dates.parse(fields["pubDate"] ?: "")!!.time }.getOrDefault(0L)
                episodes += Episode(title, fields["url"] ?: "", date)
            }
            fields = null
        }
    }
    return episodes
}
