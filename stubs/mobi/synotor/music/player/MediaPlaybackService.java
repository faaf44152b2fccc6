/*
 * Stand-in for the player's playback service, which is not part of these files: a bound service
 * that only holds the current track's title and artist (none at start) and sends the metachanged
 * broadcast when a track is set. Nothing here plays; only a test or a run sets a track.
 */
package mobi.synotor.music.player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MediaPlaybackService extends Service {

    public static final String META_CHANGED = "mobi.synotor.music.player.metachanged";

    private final IBinder mBinder = new LocalBinder();
    private String mTrackName;
    private String mArtistName;

    public class LocalBinder extends Binder {
        MediaPlaybackService getService() {
            return MediaPlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Makes the given track the current one; a null title means no track. */
    public void setTrack(String title, String artist) {
        mTrackName = title;
        mArtistName = artist;
        sendBroadcast(new Intent(META_CHANGED));
    }

    public String getTrackName() {
        return mTrackName;
    }

    public String getArtistName() {
        return mArtistName;
    }
}
