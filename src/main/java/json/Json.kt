/*
 * A small JSON model on top of org.json. The tokenizer parses one value and converts org.json
 * objects and arrays, recursively, into JsonObject and JsonArray, whose map and list keep
 * insertion order. Printing converts back to org.json and uses its formatting. Getters throw the
 * platform JSONException for a missing key or a value of the wrong type, while the opt methods
 * return a default instead.
 */
package json

import com.netflix.android.org.json.JSONException
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.Reader
import java.io.Writer

/** Reads one JSON value from a text; parsing is handed on to org.json. */
class JsonTokenizer(reader: Reader) {
    /**
     * Reads the whole reader at construction without closing it; parsing waits until nextValue is
     * called.
     */
    private val tokener = JSONTokener(reader.readText())

    fun nextValue(): Any? = try {
        wrap(tokener.nextValue())
    } catch (e: org.json.JSONException) {
        // org.json's exception is rethrown as the platform JSONException, keeping its message and
        // cause.
        throw JSONException(e.message, e)
    }

    internal companion object {
        fun wrap(value: Any?): Any? = when (value) {
            is JSONObject -> JsonObject().also { o -> value.keys().forEach { o.map[it] = wrap(value.get(it)) } }
            is JSONArray -> JsonArray().also { a -> for (i in 0 until value.length()) a.list.add(wrap(value.get(i))) }
            // JSON null becomes Kotlin null, and nested values convert recursively.
            JSONObject.NULL -> null
            else -> value
        }

        fun unwrap(value: Any?): Any? = when (value) {
            is JsonObject -> JSONObject().also { o -> value.map.forEach { (k, v) -> o.put(k, unwrap(v)) } }
            is JsonArray -> JSONArray().also { a -> value.list.forEach { a.put(unwrap(it)) } }
            // Kotlin null goes back to JSONObject.NULL, since JSONObject.put with a null value
            // would remove the key instead.
            null -> JSONObject.NULL
            else -> value
        }

        /**
         * as? gives null for a wrong type or a null value, so casting a String to Number throws
         * "age: Number expected".
         */
        inline fun <reified T> cast(value: Any?, what: Any): T = value as? T ?: throw JSONException("$what: ${T::class.java.simpleName} expected")
    }
}

class JsonObject() {
    @JvmField val map: MutableMap<String, Any?> = LinkedHashMap()
    /**
     * values is the same map object as map, not a copy.
     */
    @JvmField val values = map

    constructor(tokenizer: JsonTokenizer) : this() {
        // The text must hold an object; an array or a number throws "text: JsonObject expected".
        map.putAll(JsonTokenizer.cast<JsonObject>(tokenizer.nextValue(), "text").map)
    }

    /** Puts [value] under [key]: the value comes first. */
    fun put(value: Any?, key: String): JsonObject = apply { map[key] = value }

    /**
     * A key stored with a null value counts as missing here.
     */
    fun get(key: String): Any = map[key] ?: throw JSONException("$key: no value")
    fun getObject(key: String): JsonObject = JsonTokenizer.cast(get(key), key)
    fun getString(key: String): String = JsonTokenizer.cast(get(key), key)
    /**
     * Any number is accepted and narrowed, so 3.9 gives 3 and 4294967296 gives 0.
     */
    fun getInt(key: String): Int = JsonTokenizer.cast<Number>(get(key), key).toInt()
    fun getLong(key: String): Long = JsonTokenizer.cast<Number>(get(key), key).toLong()
    /**
     * A non-string value also yields the default: a stored 5 gives defaultValue, not "5".
     */
    fun optString(key: String, defaultValue: String?): String? = map[key] as? String ?: defaultValue
    fun optArray(key: String): JsonArray? = map[key] as? JsonArray

    override fun toString(): String = JsonTokenizer.unwrap(this).toString()
    fun toString(indent: Int): String = (JsonTokenizer.unwrap(this) as JSONObject).toString(indent)
}

class JsonArray() {
    @JvmField val list: MutableList<Any?> = ArrayList()
    @JvmField val values = list

    constructor(tokenizer: JsonTokenizer) : this() {
        list.addAll(JsonTokenizer.cast<JsonArray>(tokenizer.nextValue(), "text").list)
    }

    /**
     * getOrNull returns null both for an out-of-range index and for a stored null, so both throw
     * the same missing-value error.
     */
    fun get(index: Int): Any = list.getOrNull(index) ?: throw JSONException("$index: no value")
    fun getObject(index: Int): JsonObject = JsonTokenizer.cast(get(index), index)

    /** Writes the array indented by [indent] and returns [writer]. */
    fun write(writer: Writer, indent: Int, level: Int): Writer = writer.apply {
        // Every line after the first gets indent*level extra spaces in front. For example, indent
        // 2 at level 3 adds six spaces, so the array lines up under its parent.
        write((JsonTokenizer.unwrap(this@JsonArray) as JSONArray).toString(indent).replace("\n", "\n" + " ".repeat(indent * level)))
    }

    override fun toString(): String = JsonTokenizer.unwrap(this).toString()
}
