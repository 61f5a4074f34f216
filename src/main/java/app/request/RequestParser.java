/*
 * Supplies the shared string decoder that every class here uses for its static keys and messages,
 * and parses the JSON envelope that replies arrive in. parseResponse reads a two-element array:
 * element 0 gives the root string, and element 1 holds optional headers, a status and a body
 * object. The body's payload is either an encoded string handed to DecoderProvider or a plain
 * value turned into UTF-8 bytes. The result is packed into a ParsedResponse.
 */
package app.request;

import android.text.TextUtils;

import client.ClientContext;
import client.ParsedResponse;
import core.DecoderProvider;
import json.JsonArray;
import json.JsonObject;
import json.JsonTokenizer;
import util.StringUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestParser extends BaseRequest {

    /**
     * Built on the first decode call and reused afterwards; the build is deterministic, so
     * building it again yields the same contents.
     */
    public static char[] decodeTable;
    static String statusKey;
    static String rootKey;
    static String headersKey;
    static String encodedKey;
    static String valueKey;
    static String errorMessage;
    static String bodyKey;

    static {
        initKeys(false);
    }

    public RequestParser(ClientContext context) {
        super(context);
    }

    /**
     * Each output char is the input char XORed with the table entry at the same index, so an input
     * longer than the table's 0x7fff entries throws ArrayIndexOutOfBoundsException.
     */
    public static String decode(String string) {
        // the table is built once and shared by all later calls
        if (decodeTable == null) {
            decodeTable = new char[0x7fff];
            int previousValue = 3;
            for (int i = 0; i < decodeTable.length; ++i) {
                // Each entry depends on the previous entry and its index and is reduced modulo 63
                // (the value of '?'); the sum stays positive, so every entry lies in 0 to 62.
                previousValue = (previousValue + (previousValue ^ i) + 0x45) % ('?');
                decodeTable[i] = (char)previousValue;
            }
        }
        char[] workingChars = new char[string.length()];
        char[] chars = string.toCharArray();
        for (int i = 0; i < string.length(); ++i) {
            // workingChars starts zeroed, so the addition simply stores the XOR result.
            workingChars[i] = (char)(workingChars[i] + (char)(chars[i] ^ decodeTable[i]));
        }
        return new String(workingChars);
    }

    /**
     * LoginRequester treats a JSONException from this method as meaning the body is not an
     * envelope and falls back to the raw bytes.
     */
    public static ParsedResponse parseResponse(String string) {
        JsonArray parsedJson = new JsonArray(new JsonTokenizer(new StringReader(string)));
        String root = parsedJson.getObject(0).optString(rootKey, "");
        JsonObject metadata = parsedJson.getObject(1);
        HashMap headers = new HashMap<>();
        if (metadata.map.containsKey(headersKey)) {
            // Header values are stored as their toString form, so non-string JSON values become
            // their text.
            for (Map.Entry jsonEntry : (Set<Map.Entry>) StringUtils.toMap(metadata.getObject(headersKey)).entrySet()) {
                headers.put(jsonEntry.getKey(), jsonEntry.getValue().toString());
            }
        }
        String status = metadata.optString(statusKey, "");
        // An absent or empty status defaults to 520; a non-numeric status throws
        // NumberFormatException.
        int statusCode = !TextUtils.isEmpty(status) ? Integer.parseInt(status) : 520;
        JsonObject dataObject = metadata.getObject(bodyKey);
        byte[] decodedData;
        // The encoded key wins when both keys are present; with neither key, data is null.
        if (dataObject.map.containsKey(encodedKey)) {
            String encoded = dataObject.getString(encodedKey);
            decodedData = DecoderProvider.instance.decode(encoded);
        } else if (dataObject.map.containsKey(valueKey)) {
            Object value = dataObject.get(valueKey);
            if (value instanceof String) {
                decodedData = ((String) value).getBytes(StandardCharsets.UTF_8);
            } else if (value instanceof JsonObject) {
                // Objects and arrays are serialised again with an indent of 2 before being
                // converted to UTF-8 bytes.
                decodedData = ((JsonObject) value).toString(2).getBytes(StandardCharsets.UTF_8);
            } else {
                // Any value that is not a string, object or array throws IllegalStateException
                // with errorMessage.
                if (!(value instanceof JsonArray)) {
                    throw new IllegalStateException(errorMessage);
                }
                JsonArray array = (JsonArray) value;
                StringWriter writer = new StringWriter();
                String text;
                synchronized (writer.getBuffer()) {
                    text = array.write(writer, 2, 0).toString();
                }
                decodedData = text.getBytes(StandardCharsets.UTF_8);
            }
        } else {
            decodedData = null;
        }
        parsedJson.toString();
        return new ParsedResponse(root, headers, statusCode, decodedData);
    }

    public static void initKeys(boolean initAll) {
        if (initAll)
            initKeys(false);
        statusKey = decode("");
        rootKey = decode("");
        headersKey = decode("");
        encodedKey = decode("");
        valueKey = decode("");
        errorMessage = decode("");
        bodyKey = decode("");
    }
}
