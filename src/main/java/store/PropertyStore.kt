package store

class PropertyStore {
    private val properties = HashMap<String, String>()

    /** Sets [key] to [value]; an existing value stays unless [overwrite]. */
    fun set(key: String, value: String, overwrite: Boolean) {
        if (overwrite || key !in properties) properties[key] = value
    }
}
