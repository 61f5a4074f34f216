/*
 * Declares a session as a user profile with nothing added.
 */
package session

import profile.UserProfile

class Session : UserProfile()
