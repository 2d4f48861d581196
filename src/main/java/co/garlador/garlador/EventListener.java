package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * A {@link BaseEventListener} whose callbacks do nothing; override the ones you need.
 */
@Keep
public abstract class EventListener implements BaseEventListener {
    @Override
    public void linkClicked(@NonNull LinkClickedEvent linkClickedEvent) {
    }

    @Override
    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent receivedShareOpenedEvent) {
    }

    @Override
    public void sentShareOpened(@NonNull SentShareOpenedEvent sentShareOpenedEvent) {
    }

    @Override
    public void shareCompleted() {
    }

    @Override
    public void shareDismissed() {
    }

    @Override
    public void sharePossiblyCompleted() {
    }
}
