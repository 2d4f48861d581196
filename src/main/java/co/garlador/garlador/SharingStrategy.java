package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * What text-only apps get when sharing: LINK sends them the message with the link, MEDIA sends
 * them the media file as well.
 */
@Keep
public enum SharingStrategy {
    /**
     * Keep stops code shrinking from renaming or removing these constants.
     */
    LINK,
    MEDIA
}
