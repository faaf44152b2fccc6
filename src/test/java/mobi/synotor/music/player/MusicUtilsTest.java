/*
 * Checks MusicUtils against screens bound to the playback service that ScreenTestCase starts. The
 * tests cover the now-playing bar when a screen opens and when the track changes, the duration
 * format on both sides of one hour, and that the shared service is cleared only when the last
 * screen unbinds.
 */
package mobi.synotor.music.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class MusicUtilsTest extends ScreenTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<AudioTagEditorActivity> openEditor() throws Exception {
        // A fresh temporary name per call lets two editors be open at once on separate files. The
        // editor needs only the path here.
        File file = AudioFiles.mp3(File.createTempFile("song", ".mp3", folder.getRoot()),
                "TIT2", "Song");
        return open(AudioTagEditorActivity.class,
                new Intent(app, AudioTagEditorActivity.class).putExtra("path", file.getPath()));
    }

    private static View nowPlaying(Activity activity) {
        return activity.findViewById(R.id.nowplaying);
    }

    @Test
    public void boundScreenShowsTheCurrentTrackAndHidesTheBarWithoutOne() throws Exception {
        // With no track set the bar is hidden; a screen opened after setTrack shows it.
        assertEquals(View.GONE, nowPlaying(openEditor().get()).getVisibility());

        service.setTrack("Blue", "The Band");
        View bar = nowPlaying(openEditor().get());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Blue", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals("The Band", ((TextView) bar.findViewById(R.id.artist)).getText().toString());
    }

    @Test
    public void trackChangeReachesTheOpenSettingsScreen() {
        Activity settings = open(AppSettingsActivity.class, new Intent()).get();
        assertEquals(View.GONE, nowPlaying(settings).getVisibility());

        service.setTrack("Blue", "The Band");
        // Idling delivers the track change to the screen that is already open. Clearing the track
        // hides the bar again.
        idle();
        assertEquals(View.VISIBLE, nowPlaying(settings).getVisibility());
        assertEquals("Blue",
                ((TextView) nowPlaying(settings).findViewById(R.id.title)).getText().toString());

        service.setTrack(null, null);
        idle();
        assertEquals(View.GONE, nowPlaying(settings).getVisibility());
    }

    @Test
    public void makeTimeStringShowsMinutesAndFromAnHourOnHours() {
        // 3599 is the last value in minutes form; 3725 crosses the hour and shows as 1:02:05.
        assertEquals("0:59", MusicUtils.makeTimeString(app, 59));
        assertEquals("59:59", MusicUtils.makeTimeString(app, 3599));
        assertEquals("1:02:05", MusicUtils.makeTimeString(app, 3725));
    }

    @Test
    public void serviceIsForgottenWhenTheLastBindingGoes() throws Exception {
        service.setTrack("Blue", "The Band");
        ActivityController<AudioTagEditorActivity> first = openEditor();
        ActivityController<AudioTagEditorActivity> second = openEditor();

        close(first);
        // Closing the first screen unbinds one connection but keeps sService, since the second
        // token remains, so the bar still shows.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        MusicUtils.updateNowPlaying(second.get());
        assertEquals(View.VISIBLE, nowPlaying(second.get()).getVisibility());

        close(second);
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // After the last unbind sService is null, so the bar hides even on the destroyed screen.
        MusicUtils.updateNowPlaying(second.get());
        assertEquals(View.GONE, nowPlaying(second.get()).getVisibility());

        // An unknown or null token does nothing.
        MusicUtils.unbindFromService(null);
        // The count stays at two, so no unbind call was made.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}
