/*
 * Two value holders for the offline cache. An active selection ties a name to an entry and its
 * download. A cache item holds an environment, an optional profile and its JSON.
 */
package cache

import env.Environment
import json.JsonObject
import playlist.Download
import playlist.EntryRef
import profile.UserProfile

class ActiveSelection(val name: String, val entry: EntryRef, val download: Download)

class CacheItem(val environment: Environment, val profile: UserProfile?, val json: JsonObject)
