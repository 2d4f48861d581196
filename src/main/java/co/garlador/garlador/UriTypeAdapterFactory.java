package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gives Gson a Uri adapter that writes the Uri as its string form.
 */
class UriTypeAdapterFactory implements TypeAdapterFactory {
	@Override
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		if (type.getRawType() != Uri.class) {
			// Returning null lets Gson pick another adapter for non-Uri types.
			return null;
		}
		//noinspection unchecked: We have checked that that type was Uri.
		return (TypeAdapter<T>) new TypeAdapter<Uri>() {
			@Override
			public void write(JsonWriter out, Uri value) throws IOException {
				if (value == null) {
					out.nullValue();
				} else {
					out.value(value.toString());
				}
			}

			@Override
			public Uri read(JsonReader in) throws IOException {
				return Uri.parse(in.nextString());
			}
		}.nullSafe(); // a JSON null, as write gives for a null Uri, reads back as null
	}
}
