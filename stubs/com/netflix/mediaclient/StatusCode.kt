// Stand-in for the maker's status codes: success is 0, every failure negative.
package com.netflix.mediaclient

enum class StatusCode(val value: Int) {
    OK(0), g1(-1), l1(-2), n1(-3), NETWORK_ERROR(-4), MSL_ERROR(-5), ESN_MIGRATION_FAILED(-6),
    INIT_FAILED(-7), RETRY_LIMIT_REACHED(-8), DRM_FAILURE(-9), DEPENDENCY_FAILED(-10)
}
