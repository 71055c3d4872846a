/*
 * Base activity that ties the shared BitMEXService socket to app visibility. On each resume it
 * re-establishes authentication if the service is not connected, and on stop it closes the socket
 * only when the application reports BACKGROUND status. Subclasses supply an id string.
 */
package zenrenia.com.coconut.views;

import android.support.v7.app.AppCompatActivity;

import zenrenia.com.coconut.CoconutApplication;
import zenrenia.com.coconut.core.BitMEXService;

public abstract class CocoActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        if (!BitMEXService.instance().isConnected()) {
            BitMEXService.instance().setAuthentication();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        CoconutApplication.AppStatus status = CoconutApplication.getAppStatus();
        switch (status) {
            case BACKGROUND:
                BitMEXService.instance().closeSocket(true);
                break;
            default:
                break;
        }
    }

    /**
     * Subclasses return an id, which MainActivity uses as the key for registering and removing its
     * service listener.
     */
    abstract protected String getActivityId();
}
