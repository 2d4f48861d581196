/*
 * Callback contract for link and share events: three methods take a non-null event object, three
 * report share outcomes without arguments, and @Keep shields each from code shrinking.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

public interface BaseEventListener extends BaseCallback {
    @Keep
    void linkClicked(@NonNull LinkClickedEvent linkClickedEvent);

    @Keep
    void receivedShareOpened(@NonNull ReceivedShareOpenedEvent receivedShareOpenedEvent);

    @Keep
    void sentShareOpened(@NonNull SentShareOpenedEvent sentShareOpenedEvent);

    @Keep
    void shareCompleted();

    @Keep
    void shareDismissed();

    @Keep
    void sharePossiblyCompleted();
}
