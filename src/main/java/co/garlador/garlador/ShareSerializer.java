/*
 * Converts a Share to and from the JSON object Gson reads and writes, with both directions using
 * the same keys. serializeShare writes the referral code under id or shareId, then the url, state,
 * submission flag, both timestamps, optional gifState and mediaId, and a flat string map under
 * data. parseShare reads those keys back and tolerates absent optional ones. Timestamps pass
 * through the shared DateFormats instance, and ShareState goes through the Gson context.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ShareSerializer implements JsonSerializer, JsonDeserializer<Share> {
	private final ReferralManager codeResolver;

	/**
	 * The ReferralManager is fetched from DependencyManager once, when the serializer is built, so
	 * that manager must already be available by then.
	 */
	ShareSerializer() {
		this.codeResolver = DependencyManager.getInstance().getReferralManager();
	}

	@Override
	public Share deserialize(JsonElement json, Type typeOf, JsonDeserializationContext context) {
		return parseShare(json, typeOf, context);
	}

	@Override
	public JsonElement serialize(Object src, Type typeOf, JsonSerializationContext context) {
		return serializeShare((Share) src, typeOf, context);
	}

	public Share parseShare(JsonElement json, Type typeOf, JsonDeserializationContext context) {
		DateFormats dateFormatter = DateFormats.getInstance();

		JsonObject obj = json.getAsJsonObject();

		// A share stored without a url gets "/" rather than null, so Uri.parse below always
		// receives a string.
		String url = "/";

		if (obj.get("url") != null) {
			url = obj.get("url").getAsJsonPrimitive().getAsString();
		}

		// Each value under data is read with getAsString, giving the flat string map that
		// serializeShare writes.
		Map<String, String> data = new HashMap<>();
		if (obj.get("data") != null) {
			Set<Map.Entry<String, JsonElement>> es = obj.get("data").getAsJsonObject().entrySet();
			for (Map.Entry<String, JsonElement> e : es) {
				data.put(e.getKey(), e.getValue().getAsString());
			}
		}

		ReferralCode referralCode;
		// When id is present it wins over shareId and is resolved through the ReferralManager. A
		// share with neither key cannot be rebuilt and fails the whole parse.
		if (obj.get("id") != null) {
			String idString = obj.get("id").getAsJsonPrimitive().getAsString();
			referralCode = codeResolver.parseReferralCode(idString);
		} else {
			JsonElement shareIdJson = obj.get("shareId");
			if (shareIdJson == null) {
				throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
			}
			String shareId = shareIdJson.getAsJsonPrimitive().getAsString();
			// This is the inverse of serializeShare's branch for a code without a user id: only
			// the share id is kept, and the first argument is null.
			referralCode = new ReferralCode(null, shareId);
		}
		Share share = new Share(Uri.parse(url), data, referralCode);

		if (obj.get("state") != null) {
			share.setState((ShareState)context.deserialize(obj.get("state"), ShareState.class));
		}


		// serializeShare writes JSON null for an unset timestamp, so null is skipped here as well
		// as a missing key; ParsePosition(0) parses from the start of the string.
		if (obj.get("createdAt") != null && !obj.get("createdAt").isJsonNull()) {
			share.setCreatedAt(dateFormatter.parse(
					obj.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
		}

		if (obj.get("updatedAt") != null && !obj.get("updatedAt").isJsonNull()) {
			share.setUpdatedAt(dateFormatter.parse(obj.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
		}

		if (obj.get("isSubmitted") != null){
			share.setSubmitted(obj.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
		}

		// Only used in shares for preserving whether the GIF was generated in
		// fallback mode.
		if (obj.get("gifState") != null) {
			// The value is never read; the presence of gifState alone marks the share as fallback.
			share.useFallbackGif();
		}

		if (obj.get("mediaId") != null) {
			share.setMediaId(obj.get("mediaId").getAsString());
		}

		return share;
	}

	public JsonElement serializeShare(
			Share share, Type typeOf, JsonSerializationContext context) {
		DateFormats dateFormatter = DateFormats.getInstance();
		JsonObject obj = new JsonObject();

		ReferralCode code = share.getReferralCode();
		// A code with a user id is written whole under id, and parseShare resolves it again;
		// otherwise only the share id is written.
		if (code.hasUserId()) {
			obj.add("id", new JsonPrimitive(code.toString()));
		} else {
			obj.add("shareId", new JsonPrimitive(code.getShareId()));
		}
		obj.add("url", new JsonPrimitive(share.getUrl().toString()));
		obj.add("state", context.serialize(share.getState(), ShareState.class));
		obj.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));
		// The key is always written, holding JSON null when the date is unset, and parseShare
		// accepts either.
		obj.add("createdAt", share.getCreatedAt() != null ?
				new JsonPrimitive(dateFormatter.format(share.getCreatedAt())) : JsonNull.INSTANCE);
		obj.add("updatedAt", share.getUpdatedAt() != null ?
				new JsonPrimitive(dateFormatter.format(share.getUpdatedAt())) : JsonNull.INSTANCE);

		// gifState and mediaId are written only when set, so their absence means the default on
		// reading.
		if (share.isFallback()) {
			obj.add("gifState", new JsonPrimitive("fallback"));
		}

		if (share.getMediaId() != null) {
			obj.add("mediaId", new JsonPrimitive(share.getMediaId()));
		}

		// Each entry becomes a JSON string primitive, which parseShare reads back with
		// getAsString.
		JsonObject data = new JsonObject();
		for (String key : share.getData().keySet()) {
			data.add(key, new JsonPrimitive(share.getData().get(key)));
		}
		obj.add("data", data);
		return obj;
	}
}
