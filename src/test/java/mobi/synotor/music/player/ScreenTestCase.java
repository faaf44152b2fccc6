/*
 * Base for the screen tests. It starts the playback service before each test, opens screens
 * through Start.launch, and keeps each controller in a list. After each test every screen still
 * listed is closed in order, so a test only closes the screens whose closing it checks. idle runs
 * the main looper's pending work, which delivers bindings, broadcasts and posted answers.
 */
package mobi.synotor.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Opens screens as the start does, with the playback service bound, and closes them after. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestCase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected MediaPlaybackService service;
    private final List<ActivityController<?>> open = new ArrayList<ActivityController<?>>();

    @Before
    public void startService() {
        service = Start.startService();
    }

    @After
    public void closeAll() {
        // close removes the controller from the list, so the loop always ends.
        while (!open.isEmpty()) {
            close(open.get(0));
        }
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Start.launch(screen, intent);
        open.add(controller);
        return controller;
    }

    /** Closes a screen as Android does; one that finished in onCreate was never started. */
    protected void close(ActivityController<?> controller) {
        open.remove(controller);
        // An activity that finished in onCreate is destroyed without a pause and stop.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.pause().stop().destroy();
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
