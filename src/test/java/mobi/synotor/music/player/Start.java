/*
 * Launches one of the app's screens under Robolectric the way the system would, then prints what
 * that screen shows. start builds the intent from the path system property, registers the playback
 * service so the screen can bind to it, and then hands the intent to launch. launch runs the
 * screen's lifecycle and drains the main looper, and print walks the resulting view tree and
 * options menu. startService must run before launch, because the screen may bind to the service as
 * soon as onCreate runs.
 */
package mobi.synotor.music.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: opens one screen of the app under Robolectric, its host here, as Android would, and
 * prints what it shows. It does the host's part only.
 *
 * <pre>
 * mvn -q test -Dtest=Start                         the launcher's screen (settings)
 * mvn -q test -Dtest=Start -Dpath=FILE [-Did=N]    the tag editor on an audio file
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String path = System.getProperty("path");
        // With no path property, the launcher intent names the launcher's screen. Otherwise id is
        // read as a long: -Did=42 gives 42, and a missing or unparsable value gives -1.
        Intent intent = path == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, AudioTagEditorActivity.class).putExtra("path", path)
                        .putExtra("id", Long.getLong("id", -1));
        startService();
        // Both branches load the screen class from the intent's component, so one code path serves
        // both. asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        print(launch(screen, intent).get());
    }

    /**
     * Android's part in binding: the playback service is created and its binder handed to every
     * binding of it; unbinding does not report a disconnection.
     */
    public static MediaPlaybackService startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Only onCreate runs here, so onStartCommand is never called.
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class)
                .create().get();
        ComponentName name = new ComponentName(app, MediaPlaybackService.class);
        // Every bindService call for this component receives this one binder. Screens therefore
        // reach the same instance that the caller gets back and can drive, for example through
        // setTrack.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
        // Keeps onServiceDisconnected from firing when a screen unbinds, for example as it
        // finishes.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** Opens a screen as Android would: one that finishes in onCreate goes no further. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        // A screen that called finish() in onCreate is left there, so its onStart and onResume
        // never run.
        if (!controller.get().isFinishing()) {
            // postCreate gets a null bundle because no saved state is restored.
            controller.start().postCreate(null).resume().visible();
        }
        // Runs the work still queued on the main looper, such as service connections and handler
        // posts, so the printout reflects it. This also happens for a screen that finished early.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Prints the screen's class name, its visible text, its visible menu titles and whether it is
     * finishing. A null menu, meaning none was created, simply skips the loop.
     */
    private static void print(Activity activity) {
        System.out.println("screen " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("menu item: " + menu.getItem(i).getTitle());
            }
        }
        System.out.println("finished: " + activity.isFinishing());
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped together with all of its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out. Editable fields are TextViews too, so their contents are
        // printed as well.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            // Views without an id (NO_ID is -1) are labelled "text". Otherwise the resource entry
            // name is used, so a view with the id title prints as "title: …".
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId())
                    : "text";
            System.out.println(id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
