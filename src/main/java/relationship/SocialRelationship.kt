/*
 * Lists whether a player is a friend or has no relationship.
 */
package relationship

enum class SocialRelationship { NONE, FRIEND }
