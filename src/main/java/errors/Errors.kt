/*
 * Error kinds: one for client requests, and three for DRM answers about unexpected responses and
 * key ids.
 */
package errors

enum class ClientError { REQUEST_ERROR }

enum class DrmError { UNEXPECTED_RESPONSE, KEY_ID_MISSING, KEY_NOT_FOUND }
