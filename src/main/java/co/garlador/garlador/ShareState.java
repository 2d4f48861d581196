/*
 * Share states, which Gson writes and reads under the lowercase name given on each constant.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum ShareState {
	@SerializedName("sent") SENT,
	@SerializedName("clicked") CLICKED,
	@SerializedName("opened") OPENED,
	@SerializedName("installed") INSTALLED
}
