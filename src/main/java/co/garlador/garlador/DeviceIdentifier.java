/*
 * Derives a device id by hashing the platform ANDROID_ID joined with Build.SERIAL through SHA-256,
 * then formatting the first 16 digest bytes as a UUID string. The id is computed once in the
 * constructor. regenerate replaces it in memory with a random UUID, and toString returns whichever
 * value is current.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

class DeviceIdentifier {

    private String deviceId;

    public DeviceIdentifier(Context context) {
        this.deviceId = computeDeviceId(context);
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void regenerate() {
        this.deviceId = UUID.randomUUID().toString();
    }

    /* Helpers that derive a stable identifier from the device's ids. */

    @NonNull
    private String computeDeviceId(Context context) {
        String identifier = rawAndroidId(context);
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(AppUtils.toBytes(identifier));
            return toUuidString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Invalid JVM", e);
        }
    }

    @SuppressLint("HardwareIds")
    @NonNull
    private String rawAndroidId(Context context) {
        String identifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = Build.SERIAL;

        // A missing id or serial adds nothing instead of the text null, so the hash covers only
        // the values that are present.
        return (identifier == null ? "" : identifier) + (serial == null ? "" : serial);
    }

    private String toUuidString(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // ByteBuffer reads big-endian, so digest bytes 0 to 7 form the high long and bytes 8 to 15
        // the low long; bytes 16 to 31 are not used.
        return new UUID(bb.getLong(), bb.getLong()).toString();
    }

    @Override
    public String toString() {
        return this.getDeviceId();
    }
}
