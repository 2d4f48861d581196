package co.garlador.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.Share;

import java.util.List;

/**
 * The host's part in a game: a view whose colour changes each frame, recorded with the SDK,
 * previewed, shared, and the sent shares listed.
 */
public class ExampleActivity extends Activity {
    static final String TOKEN = "example-key:example-secret";
    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private View stage;
    private Garlador garlador;
    private int frame;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            stage.setBackgroundColor(COLORS[frame++ % COLORS.length]);
            handler.postDelayed(this, 33);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stage = new View(this);
        setContentView(stage, new FrameLayout.LayoutParams(320, 240));
        garlador = Garlador.start(this, TOKEN);
    }

    void startRecording() {
        handler.post(nextFrame);
        garlador.startRecording(stage);
    }

    void stopRecording() {
        garlador.stopRecording();
        handler.removeCallbacks(nextFrame);
    }

    GifImageView showPreview() {
        GifImageView preview = garlador.renderPreviewOfGif();
        if (preview != null) {
            setContentView(preview);
            preview.start();
        }
        return preview;
    }

    void share() {
        garlador.share(this);
    }

    List<Share> listShares(Garlador.ShareCallback callback) {
        return garlador.getShares(callback);
    }
}
