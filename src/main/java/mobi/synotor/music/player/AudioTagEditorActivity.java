/*
 * Shows the tag fields and audio header of one file named by a path, and lets the user edit eight
 * tag fields when the file is mp3 and an in-app item has been bought. onCreate takes the path from
 * saved state or the intent. getInfo then reads the file with jaudiotagger into string fields, and
 * initViews copies those into one inflated detail view, which the adapter serves as list row 0.
 * Billing callbacks arrive through updateUI(int) and set the purchase and billable flags; these
 * swap read-only views for edit views and choose which menu items show. Save copies the edit text
 * back into the fields, writes the tag and asks the media scanner to rescan the file.
 */
package mobi.synotor.music.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.CharacterPickerDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.easytracking.EasyTracker;

import java.io.File;
import java.util.HashMap;

import mobi.synotor.music.player.billing.BillingActivity;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class AudioTagEditorActivity extends BillingActivity implements
        MusicUtils.Defs, ServiceConnection {
    /**
     * Each row pairs a drawable id with a string id.
     */
    private static final int[][] TagViewElementIds = {
            {R.drawable.ic_tab_artists_selected, R.string.browse_menu},
            {R.drawable.ic_tab_artists_selected, R.string.artists_title},
            {R.drawable.ic_tab_albums_selected, R.string.albums_menu},
            {R.drawable.ic_tab_songs_selected, R.string.tracks_menu},
            {R.drawable.ic_tab_genre_selected, R.string.genre_menu},
            {R.drawable.ic_tab_folders_selected, R.string.folder_menu}
    };
    private final static String TAG = "AudioTagEditorActivity";
    /**
     * Query projection that aliases audio._id to _id and adds the album art column.
     */
    String[] mCursorArtCols = new String[]{
            "audio._id AS _id", MediaStore.Audio.AlbumColumns.ALBUM_ART
    };
    /**
     * Shown when mHandler receives message 1.
     */
    CharacterPickerDialog alert;
    HashMap<Integer, String> mTags;
    private TagListAdapter mAdapter;
    private MusicUtils.ServiceToken mToken;
    private String mPath;
    private Long mAudioId;
    private ListView mTrackList;
    /**
     * Row count reported by the adapter; message 0 toggles it between 1 and 2, and row 0 is always
     * mUpperView.
     */
    private int mSize = 1;
    /**
     * isMP3 comes from the header's encoding type in getInfo, mID3purchased from checkPurchases,
     * and mBillable from billing actions 0 and 1; together they decide editability and menu
     * visibility.
     */
    private boolean isMP3, mIsVariableBitRate, mID3purchased, mBillable;
    /**
     * The tag and header values are filled by getInfo and the file name, size and folder values by
     * onCreate; getUIInfo overwrites the eight tag values with the edit text before a save.
     */
    private String mTitle, mArtist, mGenre, mAlbum, mFileName, mComment, mYear, mTrack, mSampleRate, mBitRate,
            mTotalTracks, mFileSize, mChannels, mEncodingType, mTrackLength, mLocation, mFormat, mFileLocation;
    private View mUpperView;
    private PopupWindow popUp;
    boolean click;
    Context mContext;
    /**
     * Posts message 0 so that the row toggle runs through mHandler.
     */
    View.OnClickListener onMoreClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Message 0 flips the row count between 1 and 2 and redraws the list; message 1 shows the
     * picker dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (mSize == 2) {
                        mSize = 1;
                    } else {
                        mSize = 2;
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    alert.show();
                    break;
            }
        }
    };


    /**
     * Product id used for the purchase check, the tracking event and the purchase request.
     */
    private static final String ITEM_ID = "itag_001";
    /**
     * Menu item ids 0, 1 and 2, each distinct; onPrepareOptionsMenu finds the items again by these
     * ids.
     */
    private static final int SAVE_OPTION = 0;
    private static final int REFRESH_OPTION = SAVE_OPTION + 1;
    private static final int BUY_OPTION = REFRESH_OPTION + 1;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.audio_tag);
        // The token is kept so that onDestroy can release this binding.
        mToken = MusicUtils.bindToService(this, this);
        mContext = this.getApplicationContext();
        Intent intent = getIntent();
        // Saved state wins over the intent, so a recreated activity keeps the same file; a missing
        // intent id becomes -1.
        if (icicle != null) {
            mPath = icicle.getString("path");
            mAudioId = icicle.getLong("id");
        } else {
            mPath = intent.getStringExtra("path");
            mAudioId = intent.getLongExtra("id", -1);
        }
        // Without a path nothing below runs, so the adapter and detail view stay unset and the
        // activity closes.
        if (mPath == null) {
            finish();
        } else {
            setTitle("Details");
            File file = new File(mPath);
            mFileName = file.getName();
            // For example, 1,500,000 bytes with SI units gives "1.5 MB".
            mFileSize = humanReadableByteCount(file.length(), true);
            File folder = new File(file.getParent());
            mLocation = folder.getPath();
            mFileLocation = folder.getName();
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent because the adapter hands it out directly as row 0.
            mUpperView = inflater.inflate(R.layout.audio_details, null);
            mUpperView.findViewById(R.id.list_root_cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // getInfo must fill the fields before initViews copies them into the views.
            getInfo();
            initViews();
            mTrackList = getListView();
            mTrackList.setOnCreateContextMenuListener(this);
            mTrackList.setCacheColorHint(Color.TRANSPARENT);
            mTrackList.setTextFilterEnabled(true);
            mAdapter = new TagListAdapter();
            setListAdapter(mAdapter);

        }
    }

    @Override
    protected void updateUI(int action) {
        switch (action) {
            case 0:
                mBillable = true;
                break;

            case 1:
                mBillable = false;
                break;

            case 2:
                mID3purchased = checkPurchases(ITEM_ID);
                if (mID3purchased) {
                    EasyTracker easyTracker = EasyTracker.getTracker();
                    easyTracker.trackEvent("MusicPlayer", ITEM_ID, "", 0);
                    easyTracker.dispatch();
                }
                break;

            case 3:
                // Falls through to default, so no tracking event is sent for this code.
                mID3purchased = checkPurchases(ITEM_ID);

            default:
                break;
        }
        updateUI();
    }

    /**
     * Uses mAdapter and mUpperView, which onCreate sets only when a path was given.
     */
    private void updateUI() {
        setEditable(mID3purchased);
        mAdapter.notifyDataSetChanged();
        // Makes onPrepareOptionsMenu run again with the new flags.
        invalidateOptionsMenu();
    }

    /**
     * The exponent is floor(log bytes / log unit) and picks prefix letter exp-1; for any long it
     * stays between 1 and 6, within the six letters. For example, 2048 bytes in binary units gives
     * unit 1024, exp 1 and prefix "Ki", so the result is "2.0 KiB". Values below the unit,
     * including negatives, are returned as plain bytes. Formatting follows the default locale's
     * decimal separator.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? ""
                : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void onSaveInstanceState(Bundle outcicle) {
        // Uses the same keys that onCreate reads back.
        outcicle.putLong("id", mAudioId);
        outcicle.putString("path", mPath);
        super.onSaveInstanceState(outcicle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are only added here; which ones are visible is decided in onPrepareOptionsMenu.
        menu.add(0, REFRESH_OPTION, 0, R.string.tag_refresh).setIcon(
                R.drawable.ic_menu_refresh);
        menu.add(0, SAVE_OPTION, 0, R.string.tag_save).setIcon(
                R.drawable.ic_menu_save);
        menu.add(0, BUY_OPTION, 0, R.string.tag_edit).setIcon(
                R.drawable.ic_menu_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checked in this order: a non-mp3 file hides all items, a bought item shows Refresh and
        // Save, billing support alone shows Buy, and otherwise everything is hidden.
        if (isMP3 == false) {
            menu.findItem(REFRESH_OPTION).setVisible(false);
            menu.findItem(SAVE_OPTION).setVisible(false);
            menu.findItem(BUY_OPTION).setVisible(false);
        } else if (mID3purchased) {
            menu.findItem(REFRESH_OPTION).setVisible(true);
            menu.findItem(SAVE_OPTION).setVisible(true);
            menu.findItem(BUY_OPTION).setVisible(false);
        } else if(mBillable){
            menu.findItem(REFRESH_OPTION).setVisible(false);
            menu.findItem(SAVE_OPTION).setVisible(false);
            menu.findItem(BUY_OPTION).setVisible(true);
        } else {
            menu.findItem(REFRESH_OPTION).setVisible(false);
            menu.findItem(SAVE_OPTION).setVisible(false);
            menu.findItem(BUY_OPTION).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case SAVE_OPTION:
                saveInfo();
                break;
            case REFRESH_OPTION:
                // Refills the views from the in-memory fields without reading the file again.
                initViews();
                break;
            case BUY_OPTION:
                // The purchase goes through the billing service inherited from BillingActivity.
                mBillingService.requestPurchase(ITEM_ID, "");
                break;
            default:
                // Ids not handled here go to the superclass.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;

    }

    /**
     * Serves at most two rows. Position 0 is the shared detail view, and any other position gets
     * back whatever recycled view it was passed.
     */
    private class TagListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return mUpperView;
            }

            return convertView;
        }

    }

    /**
     * Visibility is decided from isMP3 and mID3purchased. Edit fields show only for a bought mp3,
     * and the matching read-only views show otherwise, so each field appears once.
     */
    private void setEditable(boolean editable) {
        if (isMP3 && mID3purchased) {
            mUpperView.findViewById(R.id.edit_title).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_artist).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_album).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_genre).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_year_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_comment_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.edit_track_detail).setVisibility(View.VISIBLE);

            mUpperView.findViewById(R.id.title).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.artist).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.album).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.genre).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.year_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.comment_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.track_detail).setVisibility(View.GONE);
        } else {
            mUpperView.findViewById(R.id.edit_title).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_artist).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_album).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_genre).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_year_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_comment_detail).setVisibility(View.GONE);
            mUpperView.findViewById(R.id.edit_track_detail).setVisibility(View.GONE);

            mUpperView.findViewById(R.id.title).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.artist).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.album).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.genre).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.year_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.comment_detail).setVisibility(View.VISIBLE);
            mUpperView.findViewById(R.id.track_detail).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the read-only views and the edit views with the same values. The kb/s and Hz suffixes
     * are added before stringHelper checks, so those two rows are never blanked. The VBR row shows
     * "true" or "false".
     */
    private void initViews() {
        stringHelper(mTitle, mUpperView, R.id.title);
        stringHelper(mArtist, mUpperView, R.id.artist);
        stringHelper(mAlbum, mUpperView, R.id.album);
        stringHelper(mGenre, mUpperView, R.id.genre);
        stringHelper(mYear, mUpperView, R.id.year_detail);
        stringHelper(mComment, mUpperView, R.id.comment_detail);
        stringHelper(mTrack, mUpperView, R.id.tracknumber_detail);
        stringHelper(mTotalTracks, mUpperView, R.id.totaltracks_detail);
        stringHelper(mTitle, mUpperView, R.id.edit_title);
        stringHelper(mArtist, mUpperView, R.id.edit_artist);
        stringHelper(mAlbum, mUpperView, R.id.edit_album);
        stringHelper(mGenre, mUpperView, R.id.edit_genre);
        stringHelper(mYear, mUpperView, R.id.edit_year_detail);
        stringHelper(mComment, mUpperView, R.id.edit_comment_detail);
        stringHelper(mTrack, mUpperView, R.id.edit_tracknumber_detail);
        stringHelper(mTotalTracks, mUpperView, R.id.edit_totaltracks_detail);
        stringHelper(mBitRate + " kb/s", mUpperView, R.id.br_detail);
        stringHelper(mChannels, mUpperView, R.id.channels_detail);
        stringHelper(mEncodingType, mUpperView, R.id.encoder_detail);
        stringHelper(mFormat, mUpperView, R.id.format_detail);
        stringHelper(mSampleRate + " Hz", mUpperView, R.id.rate_detail);
        stringHelper(mTrackLength, mUpperView, R.id.length_detail);
        stringHelper(mIsVariableBitRate + "", mUpperView, R.id.vbr_detail);
        stringHelper(mFileSize, mUpperView, R.id.size_detail);
        stringHelper(mFileName, mUpperView, R.id.name_detail);
        stringHelper(mLocation, mUpperView, R.id.location_detail);
    }

    /**
     * The whole read sits in one try. A failure at any step leaves that field and all later ones,
     * including isMP3, as they were, and the failure is only printed.
     */
    private void getInfo() {
        if (mPath != null) {
            File mp3File = new File(mPath);
            try {
                AudioFile f = AudioFileIO.read(mp3File);
                Tag tag = f.getTag();
                AudioHeader header = f.getAudioHeader();
                mTitle = tag.getFirst(FieldKey.TITLE);
                mArtist = tag.getFirst(FieldKey.ARTIST);
                mAlbum = tag.getFirst(FieldKey.ALBUM);
                mGenre = tag.getFirst(FieldKey.GENRE);
                mYear = tag.getFirst(FieldKey.YEAR);
                mComment = tag.getFirst(FieldKey.COMMENT);
                mTrack = tag.getFirst(FieldKey.TRACK);
                mTotalTracks = tag.getFirst(FieldKey.TRACK_TOTAL);

                mBitRate = header.getBitRate();
                mChannels = header.getChannels();
                mEncodingType = header.getEncodingType();
                mFormat = header.getFormat();
                mSampleRate = header.getSampleRate();
                mTrackLength = MusicUtils.makeTimeString(this,
                        header.getTrackLength());
                mIsVariableBitRate = header.isVariableBitRate();
                // Needs an exact lowercase "mp3" match; this flag gates both editing and the menu.
                isMP3 = mEncodingType.equals("mp3");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads only the eight editable fields; the header and file values are left alone.
     */
    private void getUIInfo() {
        mTitle = ((EditText) mUpperView.findViewById(R.id.edit_title)).getText().toString();
        mArtist = ((EditText) mUpperView.findViewById(R.id.edit_artist)).getText().toString();
        mAlbum = ((EditText) mUpperView.findViewById(R.id.edit_album)).getText().toString();
        mGenre = ((EditText) mUpperView.findViewById(R.id.edit_genre)).getText().toString();
        mYear = ((EditText) mUpperView.findViewById(R.id.edit_year_detail)).getText().toString();
        mComment = ((EditText) mUpperView.findViewById(R.id.edit_comment_detail)).getText().toString();
        mTrack = ((EditText) mUpperView.findViewById(R.id.edit_tracknumber_detail)).getText().toString();
        mTotalTracks = ((EditText) mUpperView.findViewById(R.id.edit_totaltracks_detail)).getText().toString();
    }

    /**
     * Reads the file again rather than reusing the earlier read, so the write starts from its
     * current contents.
     */
    private void saveInfo() {
        if (mPath != null) {
            File mp3File = new File(mPath);
            try {
                AudioFile f = AudioFileIO.read(mp3File);
                // A file that has lost its tag since it was loaded gets a new one.
                Tag tag = f.getTagOrCreateAndSetDefault();
                // The in-memory values take the UI text once the file is read. If the write then
                // fails, they are read back from the file below, so Refresh shows what it holds.
                getUIInfo();
                saveHelper(tag, FieldKey.TITLE, mTitle);
                saveHelper(tag, FieldKey.ARTIST, mArtist);
                saveHelper(tag, FieldKey.ALBUM, mAlbum);
                saveHelper(tag, FieldKey.GENRE, mGenre);
                saveHelper(tag, FieldKey.YEAR, mYear);
                saveHelper(tag, FieldKey.COMMENT, mComment);
                saveHelper(tag, FieldKey.TRACK, mTrack);
                saveHelper(tag, FieldKey.TRACK_TOTAL, mTotalTracks);
                // Write errors fall to the catch, which reloads the fields from the file.
                AudioFileIO.write(f);
                // Only a written file is sent to the media scanner.
                addInfo();
            } catch (Exception e) {
                e.printStackTrace();
                getInfo();
                Toast.makeText(this, "Tags not saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void addInfo() {
        // Tell the media scanner about the changed file so that it is
        // immediately available to the user.
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Empty text, null and the literal "null" are skipped, so clearing a field in the UI leaves
     * the old tag value in place. An exception from one field is caught here, so the remaining
     * fields are still set.
     */
    private void saveHelper(Tag tag, FieldKey key, String toUpdate) {
        if (toUpdate != null && !toUpdate.equals("")
                && !toUpdate.equals("null")) {
            try {
                tag.setField(key, toUpdate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same empty rule as saveHelper, so a field holding "null" shows as blank. EditText
     * is a TextView, so one helper fills both view kinds.
     */
    private void stringHelper(String info, View v, int id) {
        TextView tv = (TextView) v.findViewById(id);
        if (info == null || info.equals("") || info.equals("null")) {
            tv.setText("");
        } else {
            tv.setText(info);
        }
    }

    public void onDestroy() {
        // Releases the binding made in onCreate.
        MusicUtils.unbindFromService(mToken);
        super.onDestroy();
    }

    public void onServiceConnected(ComponentName classname, IBinder obj) {
        // Once the playback service is bound, the now-playing display is refreshed.
        MusicUtils.updateNowPlaying(this);
    }

    public void onServiceDisconnected(ComponentName classname) {
        // Losing the service closes this screen.
        finish();
    }

}
