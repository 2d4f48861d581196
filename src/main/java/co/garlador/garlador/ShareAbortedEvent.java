package co.garlador.garlador;

/**
 * The {@link SessionEvent} which is emitted when a share is aborted.
 */
class ShareAbortedEvent extends SessionEvent {
    private ShareAbortedEvent(String sessionToken, String channelId, String extras) {
        super("share-aborted", sessionToken);
        // Relies on the base constructor creating a payload.
        this.data.channelId = channelId;
        this.data.extras = extras;
    }

    public static ShareAbortedEvent create(String sessionToken, String channelId, String extras) {
        return new ShareAbortedEvent(sessionToken, channelId, extras);
    }
}
