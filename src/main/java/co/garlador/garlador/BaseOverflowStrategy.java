/*
 * Base for the strategies a recording uses to decide which frames it keeps and how that choice is
 * saved. The create factory maps an OverflowStrategy value to one of three subclasses, falling
 * back to the latest-frame strategy. Serializer stores a strategy as its name plus the subclass's
 * own data object, and rebuilds it from that same shape. Recorded files come from a
 * RecordingOutput attached later through setOutput, and the score methods here are defaults that
 * only log.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Each recording owns one strategy; the output reference is volatile because it may be set and
 * read from different threads.
 */
abstract class BaseOverflowStrategy {
    /**
     * Marked transient so Gson leaves it out; on reading, Serializer gives the new strategy its
     * own context instead.
     */
    protected final transient Context context;
    private volatile RecordingOutput output;

    abstract int getFrameCount();

    abstract String getName();

    abstract void addFrame(Frame frame);

    abstract void applyOptions(Recording recording);

    /**
     * Receives the object that serializeData produced, which Serializer passes back under the data
     * key.
     */
    abstract void readData(JsonObject data);

    abstract JsonObject serializeData(JsonSerializationContext serializationContext);

    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * Any value outside the three cases reaches the default branch, which logs and still returns a
     * usable LATEST strategy rather than failing.
     */
    static BaseOverflowStrategy create(Context context, OverflowStrategy overflowStrategy) {
        switch (overflowStrategy) {
            case LATEST:
                return new LatestOverflowStrategy(context);
            case TIMELAPSE:
                return new TimelapseStrategy(context);
            case HIGHLIGHT:
                return new HighlightStrategy(context);


            default:
                Logger.log("Invalid overflow strategy given, using latest instead", new Object[0]);
                return new LatestOverflowStrategy(context);

        }
    }

    /**
     * Default for strategies without scoring: the change is ignored, and the log line names the
     * current strategy.
     */
    void registerScoreChange(int change) {
        Logger.log("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", new Object[]{getName()});
    }

    int getRecordingScore() {
        Logger.log("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", new Object[]{getName()});
        return 0;
    }

    /**
     * Before an output is attached this returns an empty list, never null.
     */
    @NonNull
    List<File> getRecordedFiles() {
        if (this.output == null) {
            return Collections.emptyList();
        }
        return this.output.getFiles();
    }

    /**
     * By default every frame is accepted whether or not it is forced.
     */
    boolean accepts(boolean force) {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Two strategies are equal when they are the same class and report the same name; the data
        // each holds is not compared.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return getName().equals(((BaseOverflowStrategy) o).getName());
    }

    RecordingOutput getOutput() {
        return this.output;
    }

    void setOutput(RecordingOutput output) {
        this.output = output;
    }

    static class Serializer implements JsonDeserializer, JsonSerializer<BaseOverflowStrategy> {
        private final Context context;

        public Serializer(Context context) {
            this.context = context;
        }

        public BaseOverflowStrategy deserializeStrategy(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject obj = json.getAsJsonObject();
            String name = obj.get("name").getAsString();
            JsonObject data = obj.getAsJsonObject("data");
            BaseOverflowStrategy strategy;
            // Only LATEST and HIGHLIGHT are matched by name; every other name, including an
            // unrecognized one, yields a TimelapseStrategy, and its readData then gets the stored
            // data object.
            if (name.equals(OverflowStrategy.LATEST.toString())) {
                strategy = new LatestOverflowStrategy(this.context);
            } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
                strategy = new HighlightStrategy(this.context);
            } else {
                strategy = new TimelapseStrategy(this.context);
            }
            strategy.readData(data);
            return strategy;
        }

        public JsonElement serialize(BaseOverflowStrategy strategy, Type typeOfSrc, JsonSerializationContext serializationContext) {
            JsonObject obj = new JsonObject();
            obj.addProperty("name", strategy.getName());
            obj.add("data", strategy.serializeData(serializationContext));
            return obj;
        }

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return deserializeStrategy(json, typeOfT, context);
        }
    }
}
