/*
 * Walks the RSS text once with a pull parser, collecting each item's title, pubDate and enclosure
 * URL into a map. The closing item tag turns that map into an Episode.
 */
package com.example.kamehamehapodcast

import android.util.Xml
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser.*

/** Each RSS item with a title becomes an Episode, in feed order; a bad date counts as 0. */
fun parseFeed(xml: String): List<Episode> {
    val parser = Xml.newPullParser().apply { setInput(xml.reader()) }
    val dates = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
    val episodes = mutableListOf<Episode>()
    var item = mutableMapOf<String, String>()
    while (parser.next() != END_DOCUMENT) when {
        // Each item starts with an empty map, so no field carries over from the previous item. The
        // channel's own title before the first item lands in a map that is then discarded.
        parser.eventType == START_TAG && parser.name == "item" -> item = mutableMapOf()
        parser.eventType == START_TAG && parser.name == "enclosure" -> item["url"] = parser.getAttributeValue(null, "url")
        // nextText reads the element's text and moves to its end tag, so the same element is not
        // handled again.
        parser.eventType == START_TAG && parser.name in setOf("title", "pubDate") -> item[parser.name] = parser.nextText().trim()
        parser.eventType == END_TAG && parser.name == "item" -> item["title"]?.let { title ->
            val date = runCatching { dates.parse(item["pubDate"]!!)!!.time }.getOrDefault(0L)
            // An item without an enclosure gets an empty url, and an item without a title is
            // dropped.
            episodes += Episode(title, item["url"] ?: "", date)
        }
    }
    return episodes
}
