// Stand-in for the maker's JSON exception: unchecked.
package com.netflix.android.org.json

class JSONException @JvmOverloads constructor(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
