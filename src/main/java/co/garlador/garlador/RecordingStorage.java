/*
 * Saves each Recording as JSON in a state file per identifier, using the Gson instance from
 * DependencyManager. Loading returns null when the file is missing or anything fails, and it
 * reattaches the shared screen capturer, because that field is not part of the JSON. Deleting
 * removes the recording's file tree through AppUtils.deleteRecursively.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

class RecordingStorage {
    private final Context context;
    private final Gson serializer;

    public RecordingStorage(Context context) {
        this.context = context.getApplicationContext();
        this.serializer = DependencyManager.getInstance().getGson();
    }

    public void save(Recording recording) {
        // Serialization happens before the file is opened, and a write failure is only logged, so
        // the caller never sees an exception.
        final String json = serializer.toJson(recording);
        File file = AppUtils.getStateFile(context, recording.getIdentifier());
        OutputStreamWriter writer = null;

        try {
            writer = AppUtils.openWriter(file);
            writer.write(json);
            writer.flush();
        } catch (IOException e) {
            Logger.logInfo("Failed to save state of recording '%s' to disk: %s",
                recording.getIdentifier(), Logger.describe(e));
        } finally {
            AppUtils.closeQuietly(writer);
        }
    }

    @Nullable
    public Recording load(String identifier) {
        final File file = AppUtils.getStateFile(context, identifier);
        return load(file);
    }

    @Nullable
    public Recording load(File file) {
        InputStreamReader reader = null;
        try {
            if (!file.exists()) {
                return null;
            }

            reader = AppUtils.openReader(file);
            JsonReader jsonReader = serializer.newJsonReader(reader);
            Recording recording = serializer.fromJson(jsonReader, Recording.class);
            // setScreenCapture also registers the loaded recording as the capturer's size
            // listener.
            recording.setScreenCapture(RecordingManager.getScreenCapture());
            reader.close();
            jsonReader.close();
            return recording;
        } catch (Exception e) {
            Logger.logInfo("Got exception when deserializing recording, ignoring: %s", e.toString());
            return null;
        } finally {
            AppUtils.closeQuietly(reader);
        }
    }

    public boolean delete(Recording recording) {
        return delete(recording.getIdentifier());
    }

    public boolean delete(@NonNull String identifier) {
        return AppUtils.deleteRecursively(AppUtils.getRecordingFile(context, identifier));
    }
}
