/*
 * Lets Gson treat a String field as raw JSON, kept as text on read and written back unquoted.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class RawJsonAdapter : TypeAdapter<String>() {

    override fun write(out: JsonWriter?, value: String?) {
        // The string is written as JSON text, not as a quoted string.
        out?.jsonValue(value)
    }

    override fun read(reader: JsonReader?): String {
        // Any JSON element, whether object, array or primitive, is parsed and turned back into
        // compact JSON text.
        return JsonParser().parse(reader).toString()
    }
}
