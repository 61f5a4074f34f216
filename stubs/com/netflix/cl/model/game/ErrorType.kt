// Stand-in for the maker's error kinds.
package com.netflix.cl.model.game

enum class ErrorType { drm }
