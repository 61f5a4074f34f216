/*
 * Rebuilds an offline catalog from a JSON string kept in preferences. Each array in that document
 * becomes entries, downloads, id links, pending items, item sets and item groups, stored in
 * inherited fields, and a stored selection name is then reattached as the active selection. Every
 * path value is Base64 text, sometimes gzip-compressed, which decodeBase64Gzip turns into a
 * Locator. Later sections look up objects built by earlier ones: downloads find entries by id, and
 * groups reuse items found while reading sets, so the section order in restoreState matters. If
 * any step throws, a fallback pass reparses the string only to rebuild the selection from the
 * newest entry.
 */
package app.offline;

import android.content.Context;

import com.netflix.android.org.json.JSONException;
import com.netflix.mediaclient.util.PrefsStore;

import json.JsonArray;
import json.JsonObject;
import json.JsonTokenizer;

import drm.license.AppConfig;

import cache.ActiveSelection;
import cache.CacheItem;

import session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import env.Environment;

import common.Base64Codec;
import common.Logger;
import common.StringUtils;

import callback.Callback;

import data.ConfigSource;
import data.Locator;

import playlist.EntryRef;
import playlist.PlaylistItem;
import playlist.Download;

import profile.UserProfile;

/**
 * Extends CacheBase, whose decodeString supplies every key and message below and whose fields
 * receive the restored state.
 */
public final class OfflineCatalog
  extends CacheBase
{
  /**
   * JSON keys and message texts shared by restoreState and decodeBase64Gzip; all are assigned in
   * initKeys before any instance method can run.
   */
  static String charsetName;
  static String invalidByteMessage;
  static String overflowMessageFormat;
  static String lengthErrorPrefix;
  static String trackArrayKey;
  static String nameKey;
  static String sourcePathKey;
  static String mapArrayKey;
  static String valueKey;
  static String rootArrayKey;
  static String rootPathKey;
  static String detailKey;
  static String groupArrayKey;
  static String setArrayKey;
  static String membersKey;
  static String pathKey;
  static String itemIdKey;
  static String nullArgMessage;
  static String invalidEntryPrefix;
  static String stringArrayKey;
  static String invalidEntrySuffix;
  static String logPrefix;
  static String selectedKey;
  static String cacheKey;
  static String idKey;
  /**
   * Set by restoreState to the given session and passed as the owner of every EntryRef, Download
   * and PlaylistItem built afterward, so restoreState must run before those objects are built.
   */
  public UserProfile user;

  static {
    // Runs once at class load so the keys are filled before first use.
    initKeys(false);
  }

  /**
   * With flag true the assignments run twice, because the inner call passes false and so recursion
   * stops after one level; either way each key is reassigned from decodeString.
   */
  public static void initKeys(boolean flag) {
    if (flag)
      initKeys(false);
    stringArrayKey = CacheBase.decodeString("");
    lengthErrorPrefix = CacheBase.decodeString("");
    mapArrayKey = CacheBase.decodeString("");
    trackArrayKey = CacheBase.decodeString("");
    membersKey = CacheBase.decodeString("");
    idKey = CacheBase.decodeString("");
    invalidEntryPrefix = CacheBase.decodeString("");
    invalidEntrySuffix = CacheBase.decodeString("");
    rootArrayKey = CacheBase.decodeString("");
    pathKey = CacheBase.decodeString("");
    logPrefix = CacheBase.decodeString("");
    itemIdKey = CacheBase.decodeString("");
    valueKey = CacheBase.decodeString("");
    charsetName = CacheBase.decodeString("");
    sourcePathKey = CacheBase.decodeString("");
    setArrayKey = CacheBase.decodeString("");
    selectedKey = CacheBase.decodeString("");
    nameKey = CacheBase.decodeString("");
    nullArgMessage = CacheBase.decodeString("");
    invalidByteMessage = CacheBase.decodeString("");
    detailKey = CacheBase.decodeString("");
    overflowMessageFormat = CacheBase.decodeString("");
    cacheKey = CacheBase.decodeString("");
    rootPathKey = CacheBase.decodeString("");
    groupArrayKey = CacheBase.decodeString("");
  }

  public OfflineCatalog(Context context, AppConfig config, ConfigSource configSource) {
    super(context, config, configSource);
  }

  /**
   * Linear scan over the keys of cacheItems, returning the first non-null entry with the given id,
   * or null when none matches, as for an id of -1 unless an entry carries that id.
   */
  public final EntryRef findEntryById(long entryId) {
    for (Iterator iterator = this.cacheItems.keySet().iterator(); iterator.hasNext();) {
      EntryRef entryRef = (EntryRef) iterator.next();
      if (entryRef != null && entryRef.id == entryId) {
        entryRef.toString();
        return entryRef;
      }
    }
    return null;
  }

  /**
   * Builds an item from one member object, matching its download by the downloadId argument rather
   * than by the JSON id. If an equal item already sits in itemList, that existing instance is
   * returned, so groups share objects with items collected while reading sets.
   */
  public final PlaylistItem parseItem(ArrayList<PlaylistItem> itemList, long downloadId, JsonObject jsonObj) throws IOException {
    // Stays -1 when the id is missing or not numeric, because the exception is swallowed.
    long entryId = -1L;
    try {
      entryId = jsonObj.getLong(idKey);
    } catch (Exception ignored) {}
    Locator locator = decodeBase64Gzip(jsonObj.getString(pathKey));
    UserProfile profile = this.user;
    EntryRef entryRef = findEntryById(entryId);
    // Takes the first non-null download whose id equals downloadId, leaving download null when
    // none matches.
    Iterator iterator = downloads.values().iterator();
    Download download;
    while (true) {
      if (!iterator.hasNext()) {
        download = null;
        break;
      }
      download = (Download) iterator.next();
      if (download != null && download.id == downloadId) {
        download.toString();
        break;
      }
    }
    PlaylistItem playlistItem = new PlaylistItem(profile, locator, entryRef, download, (Callback) null);
    for (PlaylistItem item : itemList) {
      if (item.equals(playlistItem))
        return item;
    }
    return playlistItem;
  }

  /**
   * Synchronized so a restore cannot interleave with another call on the same catalog; a null
   * session throws before any state changes.
   */
  public final synchronized void restoreState(Session session) {
    if (session == null) {
      throw new IllegalArgumentException(nullArgMessage);
    }
    user = session;
    // A missing or empty stored string leaves every collection untouched; only user has changed.
    String prefStr = PrefsStore.getString(((AppConfig) this.environment).owner.context, cacheKey, null);
    if (!StringUtils.isEmpty(prefStr)) {
      try {
        Logger.log(new StringBuilder(logPrefix).append(prefStr).toString());
        StringReader reader = new StringReader(prefStr);
        JsonTokenizer tokener = new JsonTokenizer(reader);
        JsonObject jsonSrc = new JsonObject(tokener);

        // Each root element becomes an EntryRef key in cacheItems with a CacheItem built from its
        // detail object; an equal key read later replaces the earlier value.
        JsonArray jsonArray = jsonSrc.optArray(rootArrayKey);
        if (jsonArray != null) {
          jsonArray.values.size();
          for (int i = 0; i < jsonArray.values.size(); i++) {
            JsonObject entryObject = jsonArray.getObject(i);
            Locator locator = decodeBase64Gzip(entryObject.getString(rootPathKey));
            UserProfile owner = this.user;
            EntryRef entryRef = new EntryRef(owner, locator);
            Environment environment = this.environment;
            UserProfile profile = this.user;
            JsonObject detail = entryObject.getObject(detailKey);
            CacheItem cacheItem = new CacheItem(environment, profile, detail);
            this.cacheItems.put(entryRef, cacheItem);
            entryRef.toString();
            cacheItem.toString();
          }
        }

        // Must follow the root section, since findEntryById only sees entries already put in
        // cacheItems; an unknown id gives a download with a null entry. Downloads are keyed by
        // name, which may be null because optString defaults to null.
        JsonArray trackArray = jsonSrc.optArray(trackArrayKey);
        if (trackArray != null) {
          trackArray.values.size();
          for (int k = 0; k < trackArray.values.size(); k++) {
            JsonObject track = trackArray.getObject(k);
            String name = track.optString(nameKey, null);
            Locator locator = decodeBase64Gzip(track.getString(sourcePathKey));
            long trackEntryId = track.getLong(idKey);
            UserProfile profile = this.user;
            EntryRef entryRef = findEntryById(trackEntryId);
            Download download = new Download(locator, entryRef, profile);
            download.toString();
            downloads.put(name, download);
          }
        }

        // Stores plain long-to-long pairs; a missing field throws and sends control to the
        // fallback below.
        JsonArray mapArray = jsonSrc.optArray(mapArrayKey);
        if (mapArray != null) {
          mapArray.values.size();
          for (int i = 0; i < mapArray.values.size(); i++) {
            JsonObject link = mapArray.getObject(i);
            Long key = link.getLong(idKey);
            Long value = link.getLong(valueKey);
            linkedIds.put(key, value);
          }
        }

        // A non-string element throws a JSONException naming its index, which also ends the main
        // pass and triggers the fallback.
        JsonArray stringArray = jsonSrc.optArray(stringArrayKey);
        if (stringArray != null) {
          stringArray.values.size();
          for (int i = 0; i < stringArray.values.size(); i++) {
            Object value = stringArray.get(i);
            if (!(value instanceof String)) {
              String prefix = invalidEntryPrefix;
              String message = new StringBuilder(prefix).append(i).append(invalidEntrySuffix).toString();
              throw new JSONException(message);
            }
            Locator locator = decodeBase64Gzip((String) value);
            UserProfile profile = this.user;
            PlaylistItem playlistItem = new PlaylistItem(profile, locator, (EntryRef) null, (Download) null, (Callback) null);
            pendingItems.add(playlistItem);
            playlistItem.toString();
          }
        }

        // Each set is stored in itemSets under its id before its members are read, so a failure
        // partway leaves a partly filled set in place.
        JsonArray setArray = jsonSrc.optArray(setArrayKey);
        ArrayList<PlaylistItem> completeItems = new ArrayList<>();
        if (setArray != null) {
          setArray.values.size();
          for (int i = 0; i < setArray.values.size(); i++) {
            JsonObject setObject = setArray.getObject(i);
            Long setId = setObject.getLong(idKey);
            JsonArray members = setObject.optArray(membersKey);
            int memberCount = members.values.size();
            HashSet<PlaylistItem> itemSet = new HashSet<>(memberCount);
            this.itemSets.put(setId, itemSet);
            for (int k = 0; k < members.values.size(); k++) {
              JsonObject member = members.getObject(k);
              Locator locator = decodeBase64Gzip(member.getString(pathKey));
              // A member without a numeric id keeps -1 and then matches only a download whose id
              // is -1.
              long entryId = -1L;
              try {
                entryId = member.getLong(itemIdKey);
              } catch (Exception ignored) {}
              UserProfile profile = this.user;
              EntryRef entryRef = findEntryById(setId.longValue());
              // Same search as in parseItem, skipping null downloads, but keyed by the member's
              // own id.
              Iterator iterator = downloads.values().iterator();
              Download download;
              while (true) {
                if (!iterator.hasNext()) {
                  download = null;
                  break;
                }
                download = (Download) iterator.next();
                if (download == null) {
                  continue;
                }
                if (download.id == entryId) {
                  download.toString();
                  break;
                }
              }
              PlaylistItem playlistItem = new PlaylistItem(profile, locator, entryRef, download, (Callback) null);
              itemSet.add(playlistItem);
              // Items that are both complete and available are collected so the group section can
              // reuse these exact instances through parseItem.
              if (playlistItem.isComplete() && playlistItem.isAvailable()) {
                completeItems.add(playlistItem);
              }
            }
          }
        }

        // Groups are keyed by the itemIdKey field, and that id also selects each member's download
        // inside parseItem.
        JsonArray groupArray = jsonSrc.optArray(groupArrayKey);
        if (groupArray != null) {
          groupArray.values.size();
          for (int i = 0; i < groupArray.values.size(); i++) {
            JsonObject groupObject = groupArray.getObject(i);
            Long groupId = groupObject.getLong(OfflineCatalog.itemIdKey);
            JsonArray members = groupObject.optArray(membersKey);
            int memberCount = members.values.size();
            HashSet<PlaylistItem> group = new HashSet<>(memberCount);
            itemGroups.put(groupId, group);
            for (int n = 0; n < members.values.size(); n++) {
              JsonObject member = members.getObject(n);
              PlaylistItem playlistItem = parseItem(completeItems, groupId.longValue(), member);
              group.add(playlistItem);
              playlistItem.toString();
            }
          }
        }

        // A selection is set only when both the newest entry and a download with the stored name
        // exist; otherwise activeSelection keeps its earlier value.
        String selectedName = PrefsStore.getString(((AppConfig) this.environment).context, OfflineCatalog.selectedKey, null);
        if (!StringUtils.isEmpty(selectedName)) {
          EntryRef entryRef = latestEntry();
          Download download = findDownload(selectedName);
          if (entryRef != null && download != null) {
            this.activeSelection = new ActiveSelection(selectedName, entryRef, download);
          }
        }
      } catch (Throwable error) {
        // Parsing failed: try to restore only the selected download
        Context context = ((AppConfig) this.environment).context;
        // Reached on any throwable from the main pass; whatever that pass had already added stays
        // in the collections.
        String selectedKey = OfflineCatalog.selectedKey;
        Download selectedDownload = null;
        String selectedName = PrefsStore.getString(context, selectedKey, null);
        // Without a stored selection name the fallback does nothing.
        if (!StringUtils.isEmpty(selectedName)) {
          try {
            StringReader reader = new StringReader(prefStr);
            JsonTokenizer tokener = new JsonTokenizer(reader);
            JsonObject jsonSrc = new JsonObject(tokener);
            // Picks the newest root entry by isNewerThan; the first entry is always taken, so a
            // later one replaces it only when strictly newer.
            JsonArray jsonArray = jsonSrc.optArray(rootArrayKey);
            if (jsonArray != null) {
              jsonArray.values.size();
              EntryRef latest = null;
              for (int i = 0; i < jsonArray.values.size(); i++) {
                Locator locator = decodeBase64Gzip(jsonArray.getObject(i).getString(rootPathKey));
                UserProfile profile = this.user;
                EntryRef entryRef = new EntryRef(profile, locator);
                if (latest == null || entryRef.isNewerThan(latest)) {
                  latest = entryRef;
                }
              }
              if (latest != null) {
                JsonArray trackArray = jsonSrc.optArray(trackArrayKey);
                if (trackArray != null) {
                  trackArray.values.size();
                  for (int k = 0; k < trackArray.values.size(); k++) {
                    JsonObject track = trackArray.getObject(k);
                    String name = track.getString(nameKey);
                    Locator locator = decodeBase64Gzip(track.getString(sourcePathKey));
                    long trackEntryId = track.getLong(idKey);
                    // A track counts only when it points at the newest entry and carries the
                    // stored name; the first such track wins.
                    if (latest.id == trackEntryId && selectedName.equals(name)) {
                      UserProfile profile = this.user;
                      selectedDownload = new Download(locator, latest, profile);
                      break;
                    }
                  }
                  if (selectedDownload != null) {
                    this.activeSelection = new ActiveSelection(selectedName, latest, selectedDownload);
                  }
                  // Returns whether or not a download was found, skipping the outer handler; any
                  // error inside this block is swallowed, so a second failure leaves the selection
                  // unchanged.
                  return;
                }
              }
            }
          } catch (Throwable ignored) {}
        }
      }
    }
  }

  /**
   * Converts the text to bytes in charsetName, falling back to the platform default charset when
   * that charset is not supported.
   */
  public final Locator decodeBase64Gzip(String encoded) throws IOException {
    byte[] bytes;
    try {
      bytes = encoded.getBytes(charsetName);
    } catch (UnsupportedEncodingException e) {
      bytes = encoded.getBytes();
    }
    int length = bytes.length;
    if (length > bytes.length) {
      Object[] args = { bytes.length, 0, length };
      String message = String.format(overflowMessageFormat, args);
      throw new IllegalArgumentException(message);
    }
    byte[] decoded;
    // Empty input yields an empty byte array and skips decoding; input of one to three bytes is
    // rejected.
    if (length != 0) {
      if (length < 4) {
        String prefix = lengthErrorPrefix;
        String message = new StringBuilder(prefix).append(length).toString();
        throw new IllegalArgumentException(message);
      }
      byte[] decodeTable = Base64Codec.DECODE_TABLE;
      // Sized at three bytes for every four input bytes, e.g. 8 bytes give a 6-byte buffer.
      // Skipped characters and the early stop can leave it only partly filled, so it is trimmed
      // later.
      byte[] output = new byte[length * 3 / 4];
      byte[] quad = new byte[4];
      int quadIndex = 0;
      int outputLength = 0;
      for (int i = 0; i < length; i++) {
        byte value = bytes[i];
        // Table codes below -5 are rejected with the byte value and position; codes from -5 to -2
        // are skipped without entering the group of four; codes of -1 and above are kept.
        byte code = decodeTable[value & 0xFF];
        if (code < -5) {
          Object[] args = { bytes[i] & 0xFF, i };
          String message = String.format(invalidByteMessage, args);
          throw new IOException(message);
        }
        if (code >= -1) {
          int nextIndex = quadIndex + 1;
          quad[quadIndex] = value;
          // After four kept bytes, decode4to3 writes into output at outputLength and returns how
          // many bytes it added, which advances the write position.
          if (nextIndex > 3) {
            outputLength += Base64Codec.decode4to3(quad, output, outputLength, 0);
            // stop at padding
            if (bytes[i] == 61) {
              break;
            }
            quadIndex = 0;
          } else {
            quadIndex = nextIndex;
          }
        }
      }
      // Trims to the bytes actually written, since the buffer was sized by input length.
      decoded = new byte[outputLength];
      System.arraycopy(output, 0, decoded, 0, outputLength);
    } else {
      decoded = new byte[0];
    }
    // Compares the first two bytes, read little-endian, with the gzip header magic; only results
    // of at least four bytes are checked, and anything else is passed on unchanged.
    if (decoded.length >= 4 && GZIPInputStream.GZIP_MAGIC == (decoded[0] & 0xFF | decoded[1] << 8 & 0xFF00)) {
      byte[] buffer = new byte[2048];
      ByteArrayOutputStream outputStream = null;
      ByteArrayInputStream inputStream = null;
      GZIPInputStream gzipStream = null;
      try {
        outputStream = new ByteArrayOutputStream();
        inputStream = new ByteArrayInputStream(decoded);
        gzipStream = new GZIPInputStream(inputStream);
        // Inflates in 2048-byte chunks until read returns -1, collecting the whole result in
        // memory.
        while (true) {
          int read = gzipStream.read(buffer);
          if (read < 0)
            break;
          outputStream.write(buffer, 0, read);
        }
        decoded = outputStream.toByteArray();
      } finally {
        try {
          outputStream.close();
        } catch (Exception ignored) {}
        try {
          gzipStream.close();
        } catch (Exception ignored) {}
        try {
          inputStream.close();
        } catch (Exception ignored) {}
      }
    }
    // The factory receives either the raw decoded bytes or their inflated form.
    return locatorFactory.fromBytes(decoded);
  }
}
