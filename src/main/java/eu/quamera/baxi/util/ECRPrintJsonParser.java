package eu.quamera.baxi.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import eu.quamera.baxi.threadIO.GuiCommand;

import java.util.LinkedList;
import java.util.Map;

/**
 * Splits a terminal print job ("printmsg") that is too long for one send-data frame into several
 * whole JSON objects. Each chunk is the original object with the print content cut down to a part
 * of it: the content is the value of "printmsg" or, when that is an object, its largest member,
 * followed down until an array (split between elements) or a string (split between characters).
 */
public class ECRPrintJsonParser {

	/**
	 * @return GUICMD_SENDDATA commands, one a chunk of at most maxLen characters, in print order;
	 *         null when the JSON has no printmsg or cannot be split to fit
	 */
	public static LinkedList renderECRPrintJsonMsg(String json, int maxLen) {
		JsonObject root;
		try {
			root = JsonParser.parseString(json).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			return null;
		}
		// Searches depth-first through nested objects only; a printmsg inside an array is not
		// found.
		JsonObject parent = findParentOf(root, "printmsg");
		if (parent == null) {
			return null;
		}
		String key = "printmsg";
		JsonElement content = parent.get(key);
		while (content.isJsonObject()) {
			String largestKey = null;
			int largest = -1;
			for (Map.Entry<String, JsonElement> member : content.getAsJsonObject().entrySet()) {
				// Compares serialized length, so the member taking most of the output is split; on
				// a tie the first one wins.
				int len = member.getValue().toString().length();
				if (len > largest) {
					largest = len;
					largestKey = member.getKey();
				}
			}
			if (largestKey == null) {
				return null;
			}
			parent = content.getAsJsonObject();
			key = largestKey;
			content = parent.get(key);
		}

		LinkedList<String> chunks;
		if (content.isJsonArray()) {
			chunks = splitArray(root, parent, key, content.getAsJsonArray(), maxLen);
		} else if (content.isJsonPrimitive() && content.getAsJsonPrimitive().isString()) {
			chunks = splitString(root, parent, key, content.getAsString(), maxLen);
		} else {
			chunks = null;
		}
		// Puts the full content back after the split methods replaced it in the tree.
		parent.add(key, content);
		if (chunks == null || chunks.isEmpty()) {
			return null;
		}
		LinkedList<GuiCommand> commands = new LinkedList<GuiCommand>();
		for (String chunk : chunks) {
			commands.add(eu.quamera.baxi.protocols.dfs13.JsonParser.buildGuiCmdSendDataFromJson(chunk));
		}
		return commands;
	}

	private static JsonObject findParentOf(JsonObject obj, String key) {
		if (obj.has(key)) {
			return obj;
		}
		for (Map.Entry<String, JsonElement> member : obj.entrySet()) {
			if (member.getValue().isJsonObject()) {
				JsonObject found = findParentOf(member.getValue().getAsJsonObject(), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static LinkedList<String> splitArray(JsonObject root, JsonObject parent, String key, JsonArray all, int maxLen) {
		LinkedList<String> chunks = new LinkedList<String>();
		JsonArray part = new JsonArray();
		// part is in the tree before it is filled, so root.toString() measures each candidate as
		// it would be sent.
		parent.add(key, part);
		String lastFitting = null;
		for (JsonElement element : all) {
			part.add(element);
			String candidate = root.toString();
			if (candidate.length() <= maxLen) {
				lastFitting = candidate;
				continue;
			}
			// A single element that is too long cannot be split, so the whole job fails.
			if (part.size() == 1) {
				return null;
			}
			chunks.add(lastFitting);
			part = new JsonArray();
			part.add(element);
			parent.add(key, part);
			lastFitting = root.toString();
			// The element that overflowed starts the next chunk; if it does not fit alone, give
			// up.
			if (lastFitting.length() > maxLen) {
				return null;
			}
		}
		if (lastFitting != null) {
			chunks.add(lastFitting);
		}
		return chunks;
	}

	private static LinkedList<String> splitString(JsonObject root, JsonObject parent, String key, String all, int maxLen) {
		LinkedList<String> chunks = new LinkedList<String>();
		int pos = 0;
		while (pos < all.length()) {
			int len = all.length() - pos;
			while (true) {
				parent.add(key, new JsonPrimitive(all.substring(pos, pos + len)));
				String candidate = root.toString();
				if (candidate.length() <= maxLen) {
					chunks.add(candidate);
					break;
				}
				// Cuts by the overshoot, at least one char: with maxLen 100 and a 130-character
				// candidate, len drops by 30.
				len -= Math.max(1, candidate.length() - maxLen);
				// Reached when even a one-character part does not fit, because the rest of the
				// object alone is too long.
				if (len <= 0) {
					return null;
				}
			}
			pos += len;
		}
		return chunks;
	}
}
