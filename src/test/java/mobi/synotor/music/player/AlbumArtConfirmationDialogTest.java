/*
 * Checks that the album art confirmation dialog calls its listener once on OK and never on cancel,
 * and closes either way. Each test builds the dialog over a settings screen opened through
 * ScreenTestCase, so that screen is closed after the test.
 */
package mobi.synotor.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

public class AlbumArtConfirmationDialogTest extends ScreenTestCase {

    /**
     * Starts at zero for each test, since JUnit makes a new instance per test method.
     */
    private int confirmations;

    private AlbumArtConfirmationDialog show() {
        AlbumArtConfirmationDialog dialog = new AlbumArtConfirmationDialog(
                open(AppSettingsActivity.class, new Intent()).get(),
                new AlbumArtConfirmationDialog.OnConfirmationListener() {
                    @Override
                    public void confirmed() {
                        confirmations++;
                    }
                });
        dialog.show();
        return dialog;
    }

    @Test
    public void okConfirmsOnceAndCloses() {
        AlbumArtConfirmationDialog dialog = show();
        dialog.findViewById(R.id.okayButton).performClick();
        assertEquals(1, confirmations);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelClosesWithoutConfirming() {
        AlbumArtConfirmationDialog dialog = show();
        dialog.findViewById(R.id.cancelButton).performClick();
        assertEquals(0, confirmations);
        assertFalse(dialog.isShowing());
    }
}
