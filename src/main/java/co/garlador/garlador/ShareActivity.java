/*
 * The share intent and the share id arrive as extras on the launching intent. The id is kept in a
 * field and in saved instance state, so the result can still be matched to its share after the
 * activity is recreated. A recreated activity does not relaunch the share intent. Whatever happens
 * in onActivityResult, the in-progress flag on ShareManager is reset and the activity finishes.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * Starts the share intent, reports its result to the share handler and then finishes.
 */
public class ShareActivity extends Activity {

    private String shareId;
    /**
     * Start time of the whole share flow. When it is positive, onCreate logs the elapsed fullShare
     * time.
     */
    static volatile long fullShareStartNanos = 0L;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        long startNs = System.nanoTime();
        try {
            super.onCreate(savedInstanceState);
            if (
                savedInstanceState != null
                    && savedInstanceState.containsKey("EXTRA_SHARE_ID")
            ) {
                Logger.debug("Restored ShareActivity, no need to recreate share modal. Aborting");
                Logger.timing("ShareActivity.restored", startNs);
                return;
            }

            Intent intent = getIntent();
            Intent shareIntent = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = intent.getStringExtra("EXTRA_SHARE_ID");
            if (shareIntent == null) {
                Logger.debug("No share intent detected, aborting");
                finish();
                return;
            }

            // Request code 0 is the value that onActivityResult checks before it reports a result.
            startActivityForResult(shareIntent, 0);

            Logger.timing("ShareActivity.onCreate", startNs);
            if (fullShareStartNanos > 0L) {
                Logger.timing("fullShare", fullShareStartNanos);
            }
        } catch (RuntimeException e) {
            Logger.debug(e);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        shareId = savedInstanceState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        outstate.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(outstate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            long startNs = System.nanoTime();
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != 0) {
                // Not our request, ignore
                return;
            }
            // Only RESULT_OK counts as a completed share. A cancel or any other result code
            // reports false for the same share id.
            DependencyManager.init(getApplicationContext()).getShareManager()
                .handleShareResult(resultCode == RESULT_OK, shareId);
            Logger.timing("ShareActivity.onActivityResult", startNs);
        } catch (RuntimeException e) {
            Logger.debug(e);
        } finally {
            // This also runs on the early return for a foreign request code, so that case clears
            // the in-progress flag and closes the activity as well.
            ShareManager.resetInProgress();
            finish();
        }
    }
}
