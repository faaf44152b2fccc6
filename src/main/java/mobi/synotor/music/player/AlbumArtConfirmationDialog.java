package mobi.synotor.music.player;

import android.app.Dialog;
import android.content.Context;

public class AlbumArtConfirmationDialog extends Dialog {

    Context mContext;
    OnConfirmationListener mOnConfirmationListener;

    /**
     * Keeps the creating context and the listener whose confirmed() callback signals that the user
     * agreed.
     */
    public AlbumArtConfirmationDialog(Context context, OnConfirmationListener onConfirmationListener) {
        super(context);
        mContext = context;
        mOnConfirmationListener = onConfirmationListener;
    }

    public interface OnConfirmationListener{
        void confirmed();
    }
}
