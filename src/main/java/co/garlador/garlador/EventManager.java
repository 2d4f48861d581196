package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a queue of events in memory and on disk and hands them to the
 * ApiClient for sending.
 */
class EventManager implements ApiClient.EventsListener {
    private final Handler handler;
    private final Context context;
    private final Gson gson;
    private final List<SessionEvent> queue;
    private final ApiClient apiClient;
    private final int maxFileSize;
    private final int maxQueueSize;
    private Boolean sessionStarted = false;

    /**
     * The anonymous subclass keeps the generic element type, which a plain class literal would
     * erase, so the saved list reads back as SessionEvent items.
     */
    private final static Type eventListType = new TypeToken<List<SessionEvent>>() {}.getType();

    /**
     * Static, so one lock is shared by all instances; it guards only the queue list.
     */
    private final static Object lock = new Object();

    @SuppressLint("HardwareIds")
    public EventManager(Context context) {
        this.context = context.getApplicationContext();
        // 1024 * 1024 = 1,048,576 bytes allowed for the queue file.
        this.maxFileSize = 1024 * 1024;
        // Ten events in memory trigger a flush from enqueue.
        this.maxQueueSize = 10;
        this.queue = new ArrayList<>();
        this.handler = AppUtils.createHandler("EventManager");
        DependencyManager registry = DependencyManager.getInstance();
        this.gson = registry.getGson();
        this.apiClient = registry.getApiClient();
        // Registers this instance so that onEventsFailed is called for batches the ApiClient
        // fails to send.
        this.apiClient.setEventsListener(this);
    }

    /**
     * Runs a task on the EventManager's thread.
     */
    void post(Runnable task) {
        this.handler.post(task);
    }

    /**
     * The list is written later on the handler thread, so the caller must not change it after this
     * call.
     */
    private void saveQueueAsync(final List<SessionEvent> queue) {
        this.post(new Runnable() {
            @Override
            public void run() {
                EventManager.this.saveQueue(queue);
            }
        });
    }

    /**
     * Saves the given queue to disk. If the file grows beyond maxFileSize bytes,
     * only the newest part of the queue is saved.
     * @param queue The queue of Events to save to disk
     */
    void saveQueue(List<SessionEvent> queue) {
        OutputStreamWriter writer = null;
        try {
            File queueFile = this.getQueueFile();
            writer = AppUtils.openWriter(queueFile);
            String json = this.gson.toJson(queue);
            writer.write(json);
            writer.flush();

            // The size is checked on the file just written, in bytes, not on the event count.
            if(queueFile.length() > this.maxFileSize) {
                // For example, 20 events give a cut position of 18; a single event is dropped.
                int cutPosition = (int) (queue.size() * 0.9d);
                // Drop the oldest 90% and save the rest of the queue again
                saveQueue(queue.subList(Math.max(cutPosition, 1), queue.size()));
            }
        } catch (IOException e) {
            Logger.warn("Failed to save event queue to disk: %s", e.getMessage());
        } finally {
            AppUtils.closeQuietly(writer);
        }
    }

    /**
     * Loads the queued events from disk and deletes the file.
     */
    private List<SessionEvent> loadQueue() {
        InputStreamReader reader = null;
        try {
            File queueFile = this.getQueueFile();
            // A missing file means nothing was saved. The empty list is immutable but is only read
            // by callers.
            if (!queueFile.exists()) {
                return Collections.emptyList();
            }
            reader = AppUtils.openReader(queueFile);
            List<SessionEvent> savedEvents = this.gson.fromJson(reader, EventManager.eventListType);
            // Deleting after reading keeps the same events from being loaded again. If deletion
            // fails it is only logged, so the next load reads them again.
            if (!queueFile.delete()) {
                Logger.debug("Could not delete event queue from disk");
            }
            return savedEvents;
        } catch (IOException e) {
            Logger.warn("Failed to restore event queue from file: %s", e.getMessage());
            return Collections.emptyList();
        } catch (JsonParseException e) {
            Logger.warn("Got invalid JSON in event queue on disk, skipping: %s", e.getMessage());
            return Collections.emptyList();
        } finally {
            AppUtils.closeQuietly(reader);
        }
    }

    /**
     * Gets the file on disk to save queued events in.
     */
    File getQueueFile() {
        File queueDir = new File(this.context.getFilesDir(), "Northwind");
        File queueFile = new File(queueDir, "event-queue.json");
        // The result is ignored because the directory may already exist. It must exist before the
        // writer opens the file.
        queueFile.getParentFile().mkdirs();
        return queueFile;
    }

    /**
     * Enqueues a single event and triggers flushing if needed.
     * The event will be enqueued on the handler thread, so that it is
     * safe to call this method asynchronously.
     */
    public void addEvent(@NonNull final SessionEvent event) {
        this.post(new Runnable() {
            @Override
            public void run() {
                EventManager.this.enqueue(event);
            }
        });
    }

    /**
     * Enqueues the given event to the queue and sends the queue if it is full
     * or the event starts a session.
     * This method must always be called on the handler thread.
     */
    void enqueue(@NonNull SessionEvent event) {
        int queueLength;
        // The size is read under the same lock as the add, so the threshold check sees a
        // consistent count.
        synchronized (EventManager.lock) {
            this.queue.add(event);
            queueLength = this.queue.size();
        }
        Logger.debug("Event added to queue: " + event.name);

        // A session start is sent at once, whatever the queue length.
        if(event.name.equals("session-started")) {
            sessionStarted = true;
            this.sendQueue(true);
        } else if (queueLength >= this.maxQueueSize) {
            this.flush();
        }
    }

    /**
     * Triggers sending of any queued events on the handler thread.
     */
    void scheduleSend() {
        this.post(new Runnable() {
            @Override
            public void run() {
                EventManager.this.sendQueue(false);
            }
        });
    }

    /**
     * Flushes the queue on the handler thread, sending all events enqueued before this call.
     */
    void flush() {
        this.post(new Runnable() {
            @Override
            public void run() {
                EventManager.this.sendQueue(true);
            }
        });
    }

    /**
     * Sends all queued events, including those saved on disk, through the ApiClient.
     */
    void sendQueue(boolean isManual) {
        List<SessionEvent> eventsToSend;
        synchronized (EventManager.lock) {
            // Copying and clearing under one lock means an event added meanwhile is neither lost
            // nor sent twice.
            eventsToSend = new ArrayList<>(queue);
            queue.clear();
        }
        // Events from disk go after the in-memory ones.
        List<SessionEvent> savedQueue = loadQueue();
        if (savedQueue != null) {
            eventsToSend.addAll(savedQueue);
        }
        // The ApiClient is not called for an empty batch.
        if(eventsToSend.isEmpty()) {
            return;
        }
        this.apiClient.sendEvents(eventsToSend, isManual);
    }

    /**
     * Callback from the ApiClient with a batch of events, which is written to disk.
     */
    @Override
    public void onEventsFailed(List<SessionEvent> failedEvents) {
        for (SessionEvent event : failedEvents) {
            // Clearing the flag lets ensureSessionStarted flush again later.
            if(event.name.equals("session-started")) {
                sessionStarted = false;
            }
        }
        saveQueueAsync(failedEvents);
    }

    void ensureSessionStarted() {
        if(!this.isSessionStarted()) {
            // The flag is set before flushing, and no session-started event is queued here.
            this.sessionStarted = true;
            this.flush();
        }
    }

    /**
     * Never null: it starts false and is only ever assigned true or false.
     */
    Boolean isSessionStarted() {
        return sessionStarted;
    }
}
