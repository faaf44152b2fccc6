package mobi.synotor.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import mobi.synotor.music.player.billing.BillingService;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class AudioTagEditorActivityTest extends ScreenTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void answerUnpaid() {
        BillingService.answerPurchasedForTest(false);
    }

    private File taggedMp3() throws Exception {
        // TRCK 3/12 gives track 3 of 12. After the encoding byte, the COMM text reads as language
        // eng, then an empty description ended by the zero byte, then Live.
        return AudioFiles.mp3(new File(folder.getRoot(), "song.mp3"), "TIT2", "Blue",
                "TPE1", "The Band", "TALB", "Colours", "TCON", "Jazz", "TYER", "1999",
                "TRCK", "3/12", "COMM", "eng\0Live");
    }

    private ActivityController<AudioTagEditorActivity> openEditor(File file) {
        return open(AudioTagEditorActivity.class, new Intent(app, AudioTagEditorActivity.class)
                .putExtra("path", file.getPath()).putExtra("id", 42L));
    }

    private static String text(Activity editor, int id) {
        return ((TextView) details(editor).findViewById(id)).getText().toString();
    }

    private static View details(Activity editor) {
        // Row 0 is built from the adapter, so the tests can read it whether or not it is laid out.
        return ((AudioTagEditorActivity) editor).getListView().getAdapter()
                .getView(0, null, null);
    }

    private static boolean shown(Activity editor, int id) {
        return details(editor).findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The titles of the visible options-menu items. */
    private static String menu(Activity editor) {
        Menu menu = shadowOf(editor).getOptionsMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                // Joins visible titles with commas, giving an empty string when none is visible.
                titles.append(titles.length() > 0 ? "," : "").append(menu.getItem(i).getTitle());
            }
        }
        return titles.toString();
    }

    private static void choose(Activity editor, String title) {
        Menu menu = shadowOf(editor).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Calls onOptionsItemSelected directly for every item whose title matches, then idles
            // so the billing answer and other posted work arrive.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                editor.onOptionsItemSelected(menu.getItem(i));
            }
        }
        idle();
    }

    /** Buys tag editing with the store stand-in made to answer purchased. */
    private ActivityController<AudioTagEditorActivity> openUnlocked(File file) {
        BillingService.answerPurchasedForTest(true);
        ActivityController<AudioTagEditorActivity> controller = openEditor(file);
        choose(controller.get(), "Edit tags");
        return controller;
    }

    @Test
    public void showsTheFilesTagAndHeader() throws Exception {
        Activity editor = openEditor(taggedMp3()).get();

        assertEquals("Blue", text(editor, R.id.title));
        assertEquals("The Band", text(editor, R.id.artist));
        assertEquals("Colours", text(editor, R.id.album));
        assertEquals("Jazz", text(editor, R.id.genre));
        assertEquals("1999", text(editor, R.id.year_detail));
        assertEquals("Live", text(editor, R.id.comment_detail));
        assertEquals("3", text(editor, R.id.tracknumber_detail));
        assertEquals("12", text(editor, R.id.totaltracks_detail));
        // These values come from the generated frames: 128 kb/s, 44.1 kHz, stereo, and 192 frames
        // of about five seconds, shown as 0:05.
        assertEquals("128 kb/s", text(editor, R.id.br_detail));
        assertEquals("Stereo", text(editor, R.id.channels_detail));
        assertEquals("mp3", text(editor, R.id.encoder_detail));
        assertEquals("MPEG-1 Layer 3", text(editor, R.id.format_detail));
        assertEquals("44100 Hz", text(editor, R.id.rate_detail));
        assertEquals("0:05", text(editor, R.id.length_detail));
        assertEquals("false", text(editor, R.id.vbr_detail));
        assertEquals("song.mp3", text(editor, R.id.name_detail));
        assertEquals(folder.getRoot().getPath(), text(editor, R.id.location_detail));
        assertTrue(text(editor, R.id.size_detail).endsWith(" kB"));

        // Read-only until editing is bought; Buy is offered once billing answers.
        assertTrue(shown(editor, R.id.title));
        assertFalse(shown(editor, R.id.edit_title));
        assertEquals("Edit tags", menu(editor));
    }

    @Test
    public void withoutAPathTheScreenCloses() {
        ActivityController<AudioTagEditorActivity> controller =
                open(AudioTagEditorActivity.class, new Intent());
        // The screen finishes in onCreate; ScreenTestCase.close destroys it without pausing.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void taglessMp3AndOtherFormatsAreReadOnlyEvenWhenEditingIsBought() throws Exception {
        // Editing is bought first, yet the untagged MP3 and the WAV still offer no edit fields and
        // no menu items at all.
        openUnlocked(taggedMp3());
        File[] files = {AudioFiles.mp3(new File(folder.getRoot(), "bare.mp3")),
                AudioFiles.wav(new File(folder.getRoot(), "tone.wav"))};
        for (File file : files) {
            Activity editor = openEditor(file).get();
            assertEquals(file.getName(), text(editor, R.id.name_detail));
            assertFalse(shown(editor, R.id.edit_title));
            assertEquals("", menu(editor));
        }
    }

    @Test
    public void boughtEditingUnlocksTracksTheEventAndLastsAcrossLaunches() throws Exception {
        // Clearing the log keeps earlier tests' events out of the count.
        ShadowLog.clear();
        ActivityController<AudioTagEditorActivity> controller = openUnlocked(taggedMp3());

        assertEquals("Refresh,Save", menu(controller.get()));
        assertTrue(shown(controller.get(), R.id.edit_title));
        assertFalse(shown(controller.get(), R.id.title));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("EasyTracker");
        assertEquals(1, events.size());
        // Exactly one tracker event is logged, and it names the item.
        assertTrue(events.get(0).msg.contains("MusicPlayer/itag_001"));

        close(controller);
        // With the store now answering unpaid, a fresh editor still opens unlocked, so the
        // purchase was kept from the first launch.
        BillingService.answerPurchasedForTest(false);
        assertEquals("Refresh,Save", menu(openEditor(taggedMp3()).get()));
    }

    @Test
    public void unpaidAnswerLeavesEditingLocked() throws Exception {
        Activity editor = openEditor(taggedMp3()).get();
        choose(editor, "Edit tags");

        assertEquals("Edit tags", menu(editor));
        assertFalse(shown(editor, R.id.edit_title));
    }

    @Test
    public void saveWritesTheEditedFieldsAndAsksForARescan() throws Exception {
        File file = taggedMp3();
        Activity editor = openUnlocked(file).get();
        View details = details(editor);
        ((EditText) details.findViewById(R.id.edit_title)).setText("Red");
        ((EditText) details.findViewById(R.id.edit_tracknumber_detail)).setText("4");
        // An emptied field is left as it is in the file.
        ((EditText) details.findViewById(R.id.edit_artist)).setText("");
        choose(editor, "Save");

        Tag tag = AudioFileIO.read(file).getTag();
        assertEquals("Red", tag.getFirst(FieldKey.TITLE));
        // Changing the track number keeps the total of 12 from the original 3/12, and the emptied
        // artist keeps The Band.
        assertEquals("4", tag.getFirst(FieldKey.TRACK));
        assertEquals("12", tag.getFirst(FieldKey.TRACK_TOTAL));
        assertEquals("The Band", tag.getFirst(FieldKey.ARTIST));
        // The first broadcast asks the media scanner to rescan the saved file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void saveOnAFileThatCannotBeReadSaysSoAndKeepsTheLoadedValues() throws Exception {
        File file = taggedMp3();
        Activity editor = openUnlocked(file).get();
        EditText title = details(editor).findViewById(R.id.edit_title);
        title.setText("Red");
        // With the file gone, Save fails: a toast appears, no rescan is broadcast, and the edited
        // text stays in the field.
        assertTrue(file.delete());
        choose(editor, "Save");

        assertEquals("Tags not saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals("Red", title.getText().toString());
        // Refresh still brings back Blue although the file is deleted, so it uses the values
        // loaded at open rather than reading the file again.
        choose(editor, "Refresh");
        assertEquals("Blue", title.getText().toString());
    }

    @Test
    public void saveGivesAFileThatLostItsTagANewOne() throws Exception {
        File file = taggedMp3();
        Activity editor = openUnlocked(file).get();
        // Rewrites the same file with no tag, so Save has to create one; the untouched title is
        // written from the loaded values.
        AudioFiles.mp3(file);
        choose(editor, "Save");

        assertEquals("Blue", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void refreshPutsTheLastLoadedValuesBack() throws Exception {
        Activity editor = openUnlocked(taggedMp3()).get();
        EditText title = details(editor).findViewById(R.id.edit_title);
        title.setText("Red");
        choose(editor, "Refresh");
        assertEquals("Blue", title.getText().toString());
    }

    @Test
    public void recreatedScreenKeepsItsPathAndId() throws Exception {
        ActivityController<AudioTagEditorActivity> controller = openEditor(taggedMp3());
        // Recreating runs the save and restore cycle. The values shown afterwards, and the path
        // and id saved again, show that both survived.
        controller.recreate();
        idle();

        assertEquals("Blue", text(controller.get(), R.id.title));
        Bundle state = new Bundle();
        controller.get().onSaveInstanceState(state);
        assertEquals(42L, state.getLong("id"));
        assertEquals(new File(folder.getRoot(), "song.mp3").getPath(), state.getString("path"));
    }
}
