/*
 * Tests the offline catalogue. It covers decoding base64 text, gzipped or not, into a locator, and
 * parsing a JSON item into a playlist item linked to its cached entry and download. It also covers
 * restoring the catalogue saved in preferences.
 */
package app.offline

import com.netflix.mediaclient.util.PrefsStore
import data.ConfigSource
import data.Locator
import json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import playlist.Download
import playlist.EntryRef
import playlist.PlaylistItem
import session.Session
import support.HostTest
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import java.util.zip.GZIPOutputStream

class OfflineCatalogTest : HostTest() {
    /**
     * Lazy, so the catalogue is built on first use inside a test rather than when the test
     * instance is made.
     */
    private val catalog by lazy { OfflineCatalog(registry.context, registry.appConfig, ConfigSource()) }

    private fun base64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    @Test
    fun decodesPlainAndGzippedBase64() {
        // Inputs of 3, 4 and 5 bytes give base64 with no, two and one padding characters.
        for (text in listOf("5:1", "5:10", "5:100")) {
            assertEquals(Locator(text), catalog.decodeBase64Gzip(base64(text.toByteArray())))
        }
        // Gzipped input must be unpacked before its text is read as a locator.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("7:200:file".toByteArray()) } }
        assertEquals(Locator("7:200:file"), catalog.decodeBase64Gzip(base64(zipped.toByteArray())))
        // An illegal character must surface as an IOException, while a two-character input must
        // surface as an IllegalArgumentException.
        assertThrows(IOException::class.java) { catalog.decodeBase64Gzip("ab\$d") }
        assertThrows(IllegalArgumentException::class.java) { catalog.decodeBase64Gzip("ab") }
    }

    @Test
    fun parseItemFindsTheEntryAndDownloadAndReusesAnEqualItem() {
        // Every key is the hidden "": the id under it is the path's text, so no id is read (-1).
        val entry = EntryRef(null, Locator("x"))
        // Seeds the cache with the entry and a download that points at it.
        catalog.cacheItems[entry] = null
        catalog.downloads["d"] = Download(Locator("y"), entry, null)
        val json = JsonObject().put(base64("x".toByteArray()), "")
        val item = catalog.parseItem(ArrayList(), -1, json)
        // The parsed item must pick up the seeded entry and that download.
        assertSame(entry, item.entry)
        assertSame(catalog.downloads["d"], item.download)
        // A lookup by id -1 must find the seeded entry.
        assertSame(entry, catalog.findEntryById(-1))
        // PlaylistItem is a data class, so this equals the item parsed above; parseItem must
        // return this instance instead of a new one.
        val equal = PlaylistItem(null, Locator("x"), entry, catalog.downloads["d"], null)
        assertSame(equal, catalog.parseItem(arrayListOf(equal), -1, json))
    }

    @Test
    fun restoresTheSavedCatalogue() {
        // A null session is rejected.
        assertThrows(IllegalArgumentException::class.java) { catalog.restoreState(null) }
        // A saved object holding one empty list must restore to an empty catalogue with no
        // selection.
        PrefsStore.putString(registry.context, "", """{"":[]}""")
        catalog.restoreState(Session())
        assertTrue(catalog.cacheItems.isEmpty() && catalog.downloads.isEmpty() && catalog.itemGroups.isEmpty())
        assertNull(catalog.activeSelection)
        // An entry whose details can't be read under the one key: the fallback path, which finds no selection.
        PrefsStore.putString(registry.context, "", """{"":[{"":"${base64("1:5".toByteArray())}"}]}""")
        catalog.restoreState(Session())
        // Nothing from the unreadable entry reaches the cache.
        assertTrue(catalog.cacheItems.isEmpty())
        assertNull(catalog.activeSelection)
    }
}
