/*
 * Shows an OK/Cancel dialog built from the album_artwork_dialog layout and reports acceptance to
 * the listener passed to the constructor. The listener is stored at construction and called only
 * from the OK button's click handler, which onCreate sets up, so it has to be non-null by the time
 * the user can press OK.
 */
package mobi.synotor.music.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class AlbumArtConfirmationDialog extends Dialog {

    Context mContext;
    OnConfirmationListener mOnConfirmationListener;

    public AlbumArtConfirmationDialog(Context context, OnConfirmationListener onConfirmationListener) {
        super(context);
        mContext = context;
        mOnConfirmationListener = onConfirmationListener;
    }

    /**
     * OK calls confirmed() and closes the dialog; Cancel only closes it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_artwork_dialog);
        findViewById(R.id.okayButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss(), so the dialog is still showing while
                // confirmed() does its work.
                mOnConfirmationListener.confirmed();
                dismiss();
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface OnConfirmationListener{
        void confirmed();
    }
}
