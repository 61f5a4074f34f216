/*
 * A marker interface for environments, and a session identified only by a string.
 */
package env

interface Environment

class Session(@JvmField val identifier: String)
