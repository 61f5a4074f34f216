/*
 * Declares an open, empty profile type for others to extend.
 */
package profile

open class UserProfile
