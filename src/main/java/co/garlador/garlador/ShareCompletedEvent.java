package co.garlador.garlador;

/**
 * The {@link SessionEvent} which is emitted when the share screen was opened for a share.
 */
class ShareCompletedEvent extends SessionEvent {
    private ShareCompletedEvent(String sessionToken, String shareId) {
        super("share-completed", sessionToken);
        // Set after super because the base constructor makes a payload without a share.
        this.data.share = shareId;
    }

    public static ShareCompletedEvent create(String sessionToken, String shareId) {
        return new ShareCompletedEvent(sessionToken, shareId);
    }
}
