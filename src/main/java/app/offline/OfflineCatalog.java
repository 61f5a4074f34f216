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

public final class OfflineCatalog
  extends CacheBase
{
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
  public UserProfile user;

  static {
    initKeys(false);
  }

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

  public OfflineCatalog(Context context, AppConfig aPCore, ConfigSource pCLSource) {
    super(context, aPCore, pCLSource);
  }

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

  public final PlaylistItem parseItem(ArrayList<PlaylistItem> itemList, long downloadId, JsonObject jsonObj) throws IOException {
    String idKey = OfflineCatalog.idKey;
    long entryId = -1L;
    try {
      entryId = jsonObj.getLong(idKey);
    } catch (Exception ignored) {}
    Locator locator = decodeBase64Gzip(jsonObj.getString(pathKey));
    UserProfile profile = this.user;
    EntryRef entryRef = findEntryById(entryId);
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

  public final synchronized void restoreState(Session session) {
    if (session == null) {
      String msg_nullArg = nullArgMessage;
      throw new IllegalArgumentException(msg_nullArg);
    }
    user = session;
    String logPrefix_OfflineCatalog = logPrefix;
    String prefStr = PrefsStore.getString(((AppConfig) this.environment).owner.context, cacheKey, null);
    if (!StringUtils.isEmpty(prefStr)) {
      try {
        Logger.log(new StringBuilder(logPrefix_OfflineCatalog).append(prefStr).toString());
        StringReader reader = new StringReader(prefStr);
        JsonTokenizer tokener = new JsonTokenizer(reader);
        JsonObject jsonSrc = new JsonObject(tokener);

        JsonArray jsonArray = jsonSrc.optArray(rootArrayKey);
        if (jsonArray != null) {
          jsonArray.values.size();
          for (int i = 0; i < jsonArray.values.size(); i++) {
            JsonObject jsonObject2 = jsonArray.getObject(i);
            Locator locator = decodeBase64Gzip(jsonObject2.getString(rootPathKey));
            UserProfile owner = this.user;
            EntryRef entryRef = new EntryRef(owner, locator);
            Environment environment = this.environment;
            UserProfile profile = this.user;
            JsonObject jsonObject3 = jsonObject2.getObject(detailKey);
            CacheItem cacheItem = new CacheItem(environment, profile, jsonObject3);
            this.cacheItems.put(entryRef, cacheItem);
            entryRef.toString();
            cacheItem.toString();
          }
        }

        JsonArray jsonArray3 = jsonSrc.optArray(trackArrayKey);
        if (jsonArray3 != null) {
          jsonArray3.values.size();
          for (int k = 0; k < jsonArray3.values.size(); k++) {
            JsonObject jsonObject2 = jsonArray3.getObject(k);
            String name = jsonObject2.optString(nameKey, (String) null);
            Locator locator = decodeBase64Gzip(jsonObject2.getString(sourcePathKey));
            long l = jsonObject2.getLong(idKey);
            UserProfile profile = this.user;
            EntryRef entryRef = findEntryById(l);
            Download download = new Download(locator, entryRef, profile);
            download.toString();
            downloads.put(name, download);
          }
        }

        JsonArray mapArray = jsonSrc.optArray(mapArrayKey);
        if (mapArray != null) {
          mapArray.values.size();
          for (int i = 0; i < mapArray.values.size(); i++) {
            JsonObject itemArray = mapArray.getObject(i);
            Long key = itemArray.getLong(idKey);
            Long value = itemArray.getLong(valueKey);
            linkedIds.put(key, value);
          }
        }

        JsonArray jsonArray2 = jsonSrc.optArray(stringArrayKey);
        if (jsonArray2 != null) {
          jsonArray2.values.size();
          for (int i = 0; i < jsonArray2.values.size(); i++) {
            Object jsonObject = jsonArray2.get(i);
            if (!(jsonObject instanceof String)) {
              String prefix = invalidEntryPrefix;
              String message = new StringBuilder(prefix).append(i).append(invalidEntrySuffix).toString();
              throw new JSONException(message);
            }
            Locator locator = decodeBase64Gzip((String) jsonObject);
            UserProfile userProfile2 = this.user;
            PlaylistItem playlistItem = new PlaylistItem(userProfile2, locator, (EntryRef) null, (Download) null, (Callback) null);
            pendingItems.add(playlistItem);
            playlistItem.toString();
          }
        }

        JsonArray setArray = jsonSrc.optArray(setArrayKey);
        ArrayList<PlaylistItem> arrayList2 = new ArrayList<>();
        if (setArray != null) {
          setArray.values.size();
          for (int i = 0; i < setArray.values.size(); i++) {
            JsonObject itemArray2 = setArray.getObject(i);
            Long setId = itemArray2.getLong(idKey);
            JsonArray members = itemArray2.optArray(membersKey);
            int memberCount = members.values.size();
            HashSet<PlaylistItem> itemSet = new HashSet<>(memberCount);
            this.itemSets.put(setId, itemSet);
            for (int k = 0; k < members.values.size(); k++) {
              JsonObject jsonObject3 = members.getObject(k);
              Locator locator = decodeBase64Gzip(jsonObject3.getString(pathKey));
              String str = itemIdKey;
              long entryId = -1L;
              try {
                entryId = jsonObject3.getLong(str);
              } catch (Exception ignored) {}
              UserProfile userProfile2 = this.user;
              EntryRef entryRef = findEntryById(setId.longValue());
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
              PlaylistItem playlistItem = new PlaylistItem(userProfile2, locator, entryRef, download, (Callback) null);
              itemSet.add(playlistItem);
              if (playlistItem.isComplete() && playlistItem.isAvailable()) {
                arrayList2.add(playlistItem);
              }
            }
          }
        }

        JsonArray groupArray = jsonSrc.optArray(groupArrayKey);
        if (groupArray != null) {
          groupArray.values.size();
          for (int i = 0; i < groupArray.values.size(); i++) {
            JsonObject itemArray2 = groupArray.getObject(i);
            Long groupId = itemArray2.getLong(OfflineCatalog.itemIdKey);
            JsonArray members = itemArray2.optArray(membersKey);
            int memberCount = members.values.size();
            HashSet<PlaylistItem> group = new HashSet<>(memberCount);
            itemGroups.put(groupId, group);
            for (int n = 0; n < members.values.size(); n++) {
              JsonObject jsonObject3 = members.getObject(n);
              PlaylistItem playlistItem = parseItem(arrayList2, groupId.longValue(), jsonObject3);
              group.add(playlistItem);
              playlistItem.toString();
            }
          }
        }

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
        String selectedKey = OfflineCatalog.selectedKey;
        Download selectedDownload = null;
        String selectedName = PrefsStore.getString(context, selectedKey, null);
        if (!StringUtils.isEmpty(selectedName)) {
          try {
            StringReader reader = new StringReader(prefStr);
            JsonTokenizer tokener = new JsonTokenizer(reader);
            JsonObject jsonSrc = new JsonObject(tokener);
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
                JsonArray jsonArray3 = jsonSrc.optArray(trackArrayKey);
                if (jsonArray3 != null) {
                  jsonArray3.values.size();
                  for (int k = 0; k < jsonArray3.values.size(); k++) {
                    JsonObject jsonObject2 = jsonArray3.getObject(k);
                    String name = jsonObject2.getString(nameKey);
                    Locator locator = decodeBase64Gzip(jsonObject2.getString(sourcePathKey));
                    long l = jsonObject2.getLong(idKey);
                    if (latest.id == l && selectedName.equals(name)) {
                      UserProfile profile = this.user;
                      selectedDownload = new Download(locator, latest, profile);
                      break;
                    }
                  }
                  if (selectedDownload != null) {
                    this.activeSelection = new ActiveSelection(selectedName, latest, selectedDownload);
                  }
                  return;
                }
              }
            }
          } catch (Throwable ignored) {}
        }
      }
    }
  }

  public final Locator decodeBase64Gzip(String paramString) throws IOException {
    byte[] bytes;
    try {
      bytes = paramString.getBytes(charsetName);
    } catch (UnsupportedEncodingException e) {
      bytes = paramString.getBytes();
    }
    int length = bytes.length;
    if (length > bytes.length) {
      Object[] args = { bytes.length, 0, length };
      String message = String.format(overflowMessageFormat, args);
      throw new IllegalArgumentException(message);
    }
    byte[] decoded;
    if (length != 0) {
      if (length < 4) {
        String prefix = lengthErrorPrefix;
        String message = new StringBuilder(prefix).append(length).toString();
        throw new IllegalArgumentException(message);
      }
      byte[] decodeTable = Base64Codec.DECODE_TABLE;
      byte[] output = new byte[length * 3 / 4];
      byte[] quad = new byte[4];
      int quadIndex = 0;
      int outputLength = 0;
      for (int i = 0; i < length; i++) {
        byte value = bytes[i];
        byte code = decodeTable[value & 0xFF];
        if (code < -5) {
          Object[] args = { bytes[i] & 0xFF, i };
          String message = String.format(invalidByteMessage, args);
          throw new IOException(message);
        }
        if (code >= -1) {
          int nextIndex = quadIndex + 1;
          quad[quadIndex] = value;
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
      decoded = new byte[outputLength];
      System.arraycopy(output, 0, decoded, 0, outputLength);
    } else {
      decoded = new byte[0];
    }
    // 35615 is the gzip magic number
    if (decoded.length >= 4 && 35615 == (decoded[0] & 0xFF | decoded[1] << 8 & 0xFF00)) {
      byte[] buffer = new byte[2048];
      ByteArrayOutputStream localByteArrayOutputStream = null;
      ByteArrayInputStream localByteArrayInputStream = null;
      GZIPInputStream gzipStream = null;
      try {
        localByteArrayOutputStream = new ByteArrayOutputStream();
        localByteArrayInputStream = new ByteArrayInputStream(decoded);
        gzipStream = new GZIPInputStream(localByteArrayInputStream);
        while (true) {
          int read = gzipStream.read(buffer);
          if (read < 0)
            break;
          localByteArrayOutputStream.write(buffer, 0, read);
        }
        decoded = localByteArrayOutputStream.toByteArray();
      } finally {
        try {
          localByteArrayOutputStream.close();
        } catch (Exception ignored) {}
        try {
          gzipStream.close();
        } catch (Exception ignored) {}
        try {
          localByteArrayInputStream.close();
        } catch (Exception ignored) {}
      }
    }
    return locatorFactory.fromBytes(decoded);
  }
}
