package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;

/**
 * Enumerates possible media formats.
 */
enum MediaFormat {

	/**
	 * GIF image format.
	 */
	GIF("image/gif", ".gif") {
		@Override
		boolean canEncode(@NonNull Context context) {
			return true; // We can always encode a GIF
		}
	},

	/**
	 * MP4 video format. Encoded with {@link Mp4Encoder}.
	 */
	MP4("video/mp4", ".mp4") {
		// Null means not yet checked; after the first call it holds the result for the life of the
		// process.
		private volatile Boolean cachedEncodeable = null;

		@Override
		synchronized boolean canEncode(@NonNull Context context) {
			// Use a cached value, if available
			if (cachedEncodeable != null) {
				return cachedEncodeable;
			}

			// Initialize the cached value
			cachedEncodeable = false;
			for (MediaEncoder encoder : MediaEncoder.getEncoders(context)) {
				if (encoder instanceof Mp4Encoder) {
					cachedEncodeable = true;
					break;
				}
			}
			return cachedEncodeable;
		}
	},

	/**
	 * Dummy media format that is not encodeable.
	 */
	TEXT("text/plain", null) {
		@Override
		boolean canEncode(@NonNull Context context) {
			return false;
		}
	};

	/**
	 * MIME type description of this media format.
	 */
	final String mimeType;

	/**
	 * Extension of this media format, typically starting with ".".
	 */
	final String extension;

	MediaFormat(String mimeType, String extension) {
		this.mimeType = mimeType;
		this.extension = extension;
	}

	String mimeWildcard() {
		return mimeType.substring(0, mimeType.indexOf("/")) + "/*";
	}

	/**
	 * Gets whether or not this media type can be encoded on the device
	 */
	abstract boolean canEncode(@NonNull Context context);

	/**
	 * The final argument false means a lasting file; createTempFile passes true.
	 */
	@NonNull
	File createFile(Context context, String recordingId, @Nullable String mediaId) {
		return AppUtils.createMediaFile(context, recordingId, mediaId, extension, false);
	}

	@NonNull
	File createTempFile(Context context, String recordingId, @Nullable String mediaId) {
		return AppUtils.createMediaFile(context, recordingId, mediaId, extension, true);
	}

	@Override
	public String toString() {
		// Lowercase English names, for example MP4 gives "mp4", whatever the device locale.
		return name().toLowerCase(Locale.ENGLISH);
	}
}
