package auth

import com.netflix.mediaclient.util.PrefsStore
import com.netflix.nfgsdk.internal.PlatformClientContext
import java.net.URL

typealias PlaybackAgent = playback.PlaybackAgent

/** Gives the API endpoint, from the server's base URL that the start saved in the app's preferences. */
class AuthHelper(private val platformContext: PlatformClientContext) {
    fun endpoint(): URL = URL(URL(PrefsStore.getString(platformContext.getAndroidContext(), BASE_URL_KEY, null)), "msl")

    companion object {
        const val BASE_URL_KEY = "server_base_url"
    }
}
