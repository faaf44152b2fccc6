/*
 * Drives the settings screen through its list rows and checks what it stores in the
 * GLOBAL_SETTINGS preferences. The helpers find a laid-out row, long-press it to open its menu
 * dialog and pick an item, idling the main looper after each step so posted work runs. The tests
 * cover first-run defaults, stored values surviving a launch, the widget menu and its effect on
 * the status-bar toggle, and the receiver and binding released on pause and close.
 */
package mobi.synotor.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AppSettingsActivityTest extends ScreenTestCase {

    /**
     * The same preference file the screen writes, so the tests can seed it before opening and read
     * it afterwards.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences(AppSettingsActivity.GLOBAL_SETTINGS, Context.MODE_PRIVATE);
    }

    private ActivityController<AppSettingsActivity> openSettings() {
        return open(AppSettingsActivity.class, new Intent());
    }

    private static View row(AppSettingsActivity settings, int position) {
        ListView list = settings.getListView();
        // getChildAt counts only laid-out rows, starting from the first visible one, so the list
        // position is shifted by that offset.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns the menu dialog that opens, or null. */
    private static AlertDialog longPress(AppSettingsActivity settings, int position) {
        // Clearing the shadow's record makes getLatestDialog return null when the press opens
        // nothing.
        ShadowDialog.reset();
        row(settings, position).performLongClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog menu, int position) {
        shadowOf(menu).clickOnItem(position);
        idle();
    }

    @Test
    public void opensWithThreeRowsTheSettingsTabAndFirstRunDefaults() {
        AppSettingsActivity settings = openSettings().get();

        ListView list = settings.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Screen Lock", text(row(settings, 0), R.id.title));
        assertEquals("Widget", text(row(settings, 1), R.id.line1));
        assertEquals("Select a lock screen widget", text(row(settings, 1), R.id.line2));
        // The status-bar row exists in the adapter at position 2 but is hidden.
        assertEquals(View.GONE, statusRow(settings).getVisibility());
        assertTrue(settings.findViewById(R.id.settings).isSelected());

        // A first run writes defaults: the status bar hidden and the App lock type.
        assertTrue(preferences().getBoolean(AppSettingsActivity.HIDE_STATUSBAR, false));
        assertEquals(AppSettingsActivity.SCREENLOCK_APP,
                preferences().getInt(AppSettingsActivity.SCREENLOCK_TYPE, -1));
    }

    @Test
    public void laterRunKeepsWhatIsStored() {
        preferences().edit().putBoolean(AppSettingsActivity.HIDE_STATUSBAR, false)
                .putInt(AppSettingsActivity.SCREENLOCK_TYPE, AppSettingsActivity.SCREENLOCK_NONE)
                .commit();
        AppSettingsActivity settings = openSettings().get();

        // Stored values are kept. With lock type None the toggle shows unchecked and disabled.
        assertFalse(preferences().getBoolean(AppSettingsActivity.HIDE_STATUSBAR, true));
        assertEquals(AppSettingsActivity.SCREENLOCK_NONE,
                preferences().getInt(AppSettingsActivity.SCREENLOCK_TYPE, -1));
        CheckBox toggle = statusBarToggle(settings);
        assertFalse(toggle.isChecked());
        assertFalse(toggle.isEnabled());
    }

    /** The status-bar row, which the screen hides and so never lays out. */
    private static View statusRow(AppSettingsActivity settings) {
        ListView list = settings.getListView();
        // Built straight from the adapter, since a hidden row has no laid-out child for row() to
        // return.
        return list.getAdapter().getView(2, null, list);
    }

    private static CheckBox statusBarToggle(AppSettingsActivity settings) {
        return (CheckBox) statusRow(settings).findViewById(R.id.checkbox);
    }

    @Test
    public void widgetMenuStoresTheChosenTypeAndEnablesTheToggleOnlyForApp() {
        AppSettingsActivity settings = openSettings().get();

        AlertDialog menu = longPress(settings, 1);
        ListAdapter items = menu.getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertEquals("None", ((MenuItem) items.getItem(0)).getTitle());
        assertEquals("App", ((MenuItem) items.getItem(1)).getTitle());
        assertEquals("Native", ((MenuItem) items.getItem(2)).getTitle());
        // The menu marks the stored type, which is App on a first run.
        assertTrue(((MenuItem) items.getItem(1)).isChecked());
        assertFalse(((MenuItem) items.getItem(0)).isChecked());

        // Choosing Native stores it and disables the status-bar row. Reopening the menu then marks
        // Native, and choosing App enables the row again.
        choose(menu, 2);
        assertEquals(AppSettingsActivity.SCREENLOCK_NATIVE,
                preferences().getInt(AppSettingsActivity.SCREENLOCK_TYPE, -1));
        assertFalse(statusBarToggle(settings).isEnabled());
        View statusRow = statusRow(settings);
        assertFalse(statusRow.findViewById(R.id.line1).isEnabled());

        menu = longPress(settings, 1);
        assertTrue(((MenuItem) menu.getListView().getAdapter().getItem(2)).isChecked());
        choose(menu, 1);
        assertEquals(AppSettingsActivity.SCREENLOCK_APP,
                preferences().getInt(AppSettingsActivity.SCREENLOCK_TYPE, -1));
        assertTrue(statusBarToggle(settings).isEnabled());
        assertTrue(statusRow.findViewById(R.id.line2).isEnabled());
    }

    @Test
    public void otherRowsOpenNoMenu() {
        AppSettingsActivity settings = openSettings().get();
        // Row 0 has no menu, so no dialog is recorded.
        assertNull(longPress(settings, 0));
    }

    @Test
    public void statusBarToggleStoresItsState() {
        AppSettingsActivity settings = openSettings().get();
        // The default is true, so the first click stores false and the second stores true.
        statusBarToggle(settings).performClick();
        assertFalse(preferences().getBoolean(AppSettingsActivity.HIDE_STATUSBAR, true));
        statusBarToggle(settings).performClick();
        assertTrue(preferences().getBoolean(AppSettingsActivity.HIDE_STATUSBAR, false));
    }

    @Test
    public void leavingUnregistersTheReceiverAndClosingUnbinds() {
        ActivityController<AppSettingsActivity> controller = openSettings();
        // While resumed, one receiver answers the queue-changed action. After pause none answers
        // META_CHANGED, and closing the resumed screen releases its one service binding.
        assertEquals(1, shadowOf(app).getReceiversForIntent(
                new Intent("mobi.synotor.music.player.queuechanged")).size());
        controller.pause();
        assertEquals(0, shadowOf(app).getReceiversForIntent(
                new Intent(MediaPlaybackService.META_CHANGED)).size());
        controller.resume();
        close(controller);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
