package co.garlador.garlador;

/**
 * The {@link SessionEvent} which is emitted when the application is backgrounded.
 */
class SessionEndedEvent extends SessionEvent {
    /**
     * Carries the session token under the "session-ended" type.
     */
    private SessionEndedEvent(String sessionToken) {
        super("session-ended", sessionToken);
    }

    public static SessionEndedEvent create(String sessionToken) {
        return new SessionEndedEvent(sessionToken);
    }
}
