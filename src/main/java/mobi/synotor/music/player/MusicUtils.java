/*
 * Keeps one playback service binding shared by every screen, plus the helpers that draw on it.
 * bindToService starts the service, binds it for one activity and records the returned
 * ServiceToken. The connection stores the service in sService before passing the event on, so
 * updateNowPlaying can read the track from it. unbindFromService releases one token and clears
 * sService once no token is left. The button bar, scanner spinner and duration helpers stand alone
 * and need no binding.
 */
package mobi.synotor.music.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * What the screens share: the binding to the playback service, the button bar, the now-playing
 * bar, the scanning spinner and the duration format.
 */
public class MusicUtils {

    public interface Defs {
    }

    /** A screen's binding, handed back to unbindFromService. */
    public static class ServiceToken {
        /**
         * The activity that bound, kept so the unbind goes to the same context the bind used. The
         * class defines no equals, so sTokens tells tokens apart by identity.
         */
        private final Activity mActivity;
        private final ServiceConnection mConnection;

        ServiceToken(Activity activity, ServiceConnection connection) {
            mActivity = activity;
            mConnection = connection;
        }
    }

    /** The bound playback service, shared by all screens; null while none is bound. */
    private static MediaPlaybackService sService;
    /**
     * Live tokens. A token enters only after bindService succeeds and leaves on its first unbind;
     * the set becoming empty is what clears sService.
     */
    private static final Set<ServiceToken> sTokens = new HashSet<ServiceToken>();

    /**
     * Starts and binds the playback service for the activity. The callback hears of the connection
     * after the service is kept for the other calls. Returns null when binding fails.
     */
    public static ServiceToken bindToService(Activity activity, final ServiceConnection callback) {
        Intent intent = new Intent(activity, MediaPlaybackService.class);
        // Starting the service first keeps it running without bindings. bindService below passes
        // flag 0 rather than BIND_AUTO_CREATE, so the bind itself would not create the service.
        activity.startService(intent);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Only the in-process binder carries the service. Any other binder leaves sService
                // as it was, yet the caller still hears of the connection.
                if (service instanceof MediaPlaybackService.LocalBinder) {
                    sService = ((MediaPlaybackService.LocalBinder) service).getService();
                }
                callback.onServiceConnected(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost connection clears the shared service for every screen, even while other
                // tokens remain in sTokens.
                sService = null;
                callback.onServiceDisconnected(name);
            }
        };
        // A failed bind returns null and records nothing; unbindFromService ignores a null token.
        if (!activity.bindService(intent, connection, 0)) {
            return null;
        }
        ServiceToken token = new ServiceToken(activity, connection);
        sTokens.add(token);
        return token;
    }

    /** Releases a binding; the service is forgotten when the last one goes. */
    public static void unbindFromService(ServiceToken token) {
        // remove returns false for a token already released or never recorded, so a second call
        // cannot unbind twice. With two screens bound, the first release leaves sService set and
        // the second clears it.
        if (token == null || !sTokens.remove(token)) {
            return;
        }
        token.mActivity.unbindService(token.mConnection);
        if (sTokens.isEmpty()) {
            sService = null;
        }
    }

    /** Shows the tab with the given id as selected in the activity's button bar. */
    public static void updateButtonBar(Activity activity, int highlight) {
        // The layout must contain R.id.buttonbar. Every child is set in the same pass, so the tab
        // selected before is cleared.
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.buttonbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View tab = bar.getChildAt(i);
            tab.setSelected(tab.getId() == highlight);
        }
    }

    /** Shows the current track's title and artist, or hides the bar when there is none. */
    public static void updateNowPlaying(Activity activity) {
        View nowPlaying = activity.findViewById(R.id.nowplaying);
        // A null track name hides the bar, whether or not a service is bound.
        if (sService == null || sService.getTrackName() == null) {
            nowPlaying.setVisibility(View.GONE);
            return;
        }
        ((TextView) nowPlaying.findViewById(R.id.title)).setText(sService.getTrackName());
        ((TextView) nowPlaying.findViewById(R.id.artist)).setText(sService.getArtistName());
        nowPlaying.setVisibility(View.VISIBLE);
    }

    /** Shows the window's indeterminate progress while the media scanner is scanning. */
    public static void setSpinnerState(Activity activity) {
        activity.setProgressBarIndeterminateVisibility(isMediaScannerScanning(activity));
    }

    private static boolean isMediaScannerScanning(Context context) {
        Cursor cursor;
        try {
            // Asks the media provider's scanner row for the volume it is scanning.
            cursor = context.getContentResolver().query(MediaStore.getMediaScannerUri(),
                    new String[]{MediaStore.MEDIA_SCANNER_VOLUME}, null, null, null);
        } catch (RuntimeException e) {
            // A media provider that has no scanner row cannot be asked; nothing shows scanning.
            return false;
        }
        if (cursor == null) {
            return false;
        }
        // The scanner's row names the volume being scanned; there is none while it is idle.
        boolean scanning = cursor.moveToFirst() && cursor.getString(0) != null;
        cursor.close();
        return scanning;
    }

    /** A length in seconds as m:ss, or h:mm:ss from one hour on. */
    public static String makeTimeString(Context context, long secs) {
        // Below 3600 the hour field is dropped: 3599 gives 59 and 59, shown as 59:59. From 3600
        // on, 3725 gives 3725/3600=1, 3725/60%60=2 and 3725%60=5, shown as 1:02:05. The padding
        // comes from the two format strings.
        if (secs < 3600) {
            return context.getString(R.string.durationformatshort, secs / 60, secs % 60);
        }
        return context.getString(R.string.durationformatlong, secs / 3600, secs / 60 % 60,
                secs % 60);
    }
}
