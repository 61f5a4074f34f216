/*
 * Holds an offline catalogue's state as public final collections that subclasses fill and read
 * directly; of the fields, only the active selection can be replaced. The constructor keeps the
 * given config as the environment and the source as the locator factory. Both lookups read these
 * collections as they stand.
 */
package app.offline;

import android.content.Context;

import cache.ActiveSelection;
import cache.CacheItem;
import data.ConfigSource;
import drm.license.AppConfig;
import env.Environment;
import playlist.Download;
import playlist.EntryRef;
import playlist.PlaylistItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** The offline catalogue's state: cached entries, downloads, linked ids, pending items, item sets and groups, the active selection. */
public abstract class CacheBase {
    public final Environment environment;
    /**
     * The map is keyed by entry reference, so lookups rely on EntryRef's equals and hashCode.
     */
    public final HashMap<EntryRef, CacheItem> cacheItems = new HashMap<>();
    public final HashMap<String, Download> downloads = new HashMap<>();
    public final HashMap<Long, Long> linkedIds = new HashMap<>();
    public final ArrayList<PlaylistItem> pendingItems = new ArrayList<>();
    public final HashMap<Long, HashSet<PlaylistItem>> itemSets = new HashMap<>();
    public final HashMap<Long, HashSet<PlaylistItem>> itemGroups = new HashMap<>();
    public final ConfigSource locatorFactory;
    public ActiveSelection activeSelection;

    public CacheBase(Context context, AppConfig config, ConfigSource source) {
        this.environment = config;
        this.locatorFactory = source;
    }

    public static String decodeString(String s) {
        return s;
    }

    /** The newest cached entry, or null. */
    public final EntryRef latestEntry() {
        // This is a linear scan over the keys. An entry replaces the current pick only when
        // isNewerThan says so, so on a tie the first key met in the map's order stays. An empty
        // map returns null.
        EntryRef latest = null;
        for (EntryRef entry : cacheItems.keySet()) {
            if (latest == null || entry.isNewerThan(latest)) {
                latest = entry;
            }
        }
        return latest;
    }

    public final Download findDownload(String name) {
        // Returns null when no download has that name.
        return downloads.get(name);
    }
}
