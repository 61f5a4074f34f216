/*
 * Declares an abstract friend list item carrying an id and a type.
 */
package social

abstract class FriendItemBase(val id: String, val type: Int)
