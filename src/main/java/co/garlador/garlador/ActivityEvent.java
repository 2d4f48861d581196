package co.garlador.garlador;

/**
 * The {@link SessionEvent} which is emitted when a preview of a recording is made.
 */
class ActivityEvent extends SessionEvent {
    private ActivityEvent(String sessionToken) {
        super("activity", sessionToken);
    }

    public static ActivityEvent create(String sessionToken) {
        return new ActivityEvent(sessionToken);
    }
}
