/*
 * Gson maps a response of the form data.id into this class; getShareId gives that id, or null when
 * data is absent.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ShareDataResponse {

	@Nullable
	@SerializedName("data")
	private DataPayload data;

	@Nullable
	public String getShareId() {
		return data != null ? data.id : null;
	}

	private static class DataPayload {
		@Nullable @SerializedName("id") String id;
	}
}
