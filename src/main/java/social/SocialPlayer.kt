/*
 * Holds a player's social profile; only id and socialRelationship are required, the rest
 * defaulting to null, an empty list or FriendStatus.NA.
 */
package social

import relationship.SocialRelationship
import status.FriendStatus

data class SocialPlayer(
    val id: String,
    val handle: String? = null,
    val avatarUrl: String? = null,
    val status: FriendStatus = FriendStatus.NA,
    val socialEvidences: List<*> = emptyList<Any>(),
    val socialRelationship: SocialRelationship,
    val presenceAppTitle: String? = null,
    val presenceAppId: Int? = null
)
