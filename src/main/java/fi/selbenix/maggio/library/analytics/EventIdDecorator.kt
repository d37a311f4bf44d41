/*
 * Gives each event name one stable random UUID, stored as its EventId attribute. The name-to-id
 * map is loaded from cacheFile as JSON at construction. It is written back whenever a new name
 * gets an id, so ids survive restarts.
 */
package fi.selbenix.maggio.library.analytics

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import fi.selbenix.maggio.library.event.LibraryEvent
import fi.selbenix.richiekit.Helpers

import java.io.File
import java.util.HashMap
import java.util.UUID

import org.json.JSONObject

class EventIdDecorator(private val cacheFile: File) {
    private val eventIdMap = HashMap<String, String>()

    init {
        loadCachedValues()
    }

    fun decorateEvent(event: LibraryEvent) {
        event.setAttribute("EventId", uuidForEvent(event))
    }

    private fun uuidForEvent(event: LibraryEvent): String {
        // A cached id is returned without touching the disk.
        eventIdMap[event.name]?.also { return it }
        val eventId = UUID.randomUUID().toString()
        eventIdMap[event.name] = eventId
        // The whole map is rewritten each time, not just the new entry.
        storeValues()
        return eventId
    }

    private fun loadCachedValues() {
        val type = object : TypeToken<HashMap<String, String>>() {}.type
        // If the file is missing or unreadable, the map starts empty.
        val cacheFileContent = Helpers.loadStringFromDisk(cacheFile) ?: return
        val jsonCache: HashMap<String, String> = Gson().fromJson(cacheFileContent, type) ?: return
        eventIdMap.putAll(jsonCache)
    }

    private fun storeValues() {
        if (eventIdMap.isNotEmpty()) {
            val jsonEventIds = JSONObject(eventIdMap).toString()
            Helpers.saveStringToDisk(cacheFile, jsonEventIds)
        }
    }
}
