/*
 * Settings screen that lists three prebuilt rows (a "Screen Lock" title, a lock-screen widget
 * chooser and a hide-status-bar checkbox) and stores the choices in the GLOBAL_SETTINGS shared
 * preferences. The widget row opens a context menu whose item ids are the SCREENLOCK_* values;
 * picking one commits it and calls updateViews, which re-reads the preferences and enables the
 * status-bar controls only for SCREENLOCK_APP. The activity binds to the music service in onCreate
 * and unbinds in onDestroy, and it closes itself if the service disconnects. Between onResume and
 * onPause, a receiver refreshes the now-playing display on meta or queue change broadcasts.
 */
package mobi.synotor.music.player;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class AppSettingsActivity extends ListActivity implements View.OnCreateContextMenuListener,
        MusicUtils.Defs, ServiceConnection {

    public static final String GLOBAL_SETTINGS = "Pixi_MusicPlayer_Settings";
    /**
     * Stored value is true when the status bar should be hidden, as written by the checkbox
     * listener.
     */
    public static final String HIDE_STATUSBAR = "showStatusbar";
    public static final String SCREENLOCK_TYPE = "ScreenlockType";

    ContextMenu mMenu;
    /**
     * Each of these values is used as the stored preference, the context menu item id and order,
     * and the index passed to menu.getItem.
     */
    public static final int SCREENLOCK_NONE = 0;
    public static final int SCREENLOCK_APP = 1;
    public static final int SCREENLOCK_NATIVE = 2;

    private SharedPreferences mPreferences;

    private ListView mTrackList;
    private SharedPreferences.Editor mEditor;
    private int screenlockType;


    /**
     * Writes only when the new state differs from the stored one, so updateViews calling
     * setChecked with the stored value does not trigger a redundant commit.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean isHiddenStatusBar = mPreferences.getBoolean(HIDE_STATUSBAR, false);
            if (isChecked != isHiddenStatusBar) {
                mEditor.putBoolean(HIDE_STATUSBAR, isChecked);
                mEditor.commit();
            }
        }
    };
    private CheckBox mToggleSwitch;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Token is kept so onDestroy can unbind the same connection.
        mToken = MusicUtils.bindToService(this, this);

        setContentView(R.layout.app_settings_activity);
        MusicUtils.updateButtonBar(this, R.id.settings);

        // MODE_MULTI_PROCESS lets other processes reading this file see these commits.
        mPreferences = getSharedPreferences(GLOBAL_SETTINGS, MODE_MULTI_PROCESS);
        mEditor = mPreferences.edit();
        // On first launch, these defaults (status bar hidden, app lock screen) are committed.
        // Because of that, the fallback values in the later getBoolean and getInt reads are
        // normally not reached.
        if (!mPreferences.contains(HIDE_STATUSBAR)) {
            mEditor.putBoolean(HIDE_STATUSBAR, true);
        }
        if (!mPreferences.contains(SCREENLOCK_TYPE)) {
            mEditor.putInt(SCREENLOCK_TYPE, SCREENLOCK_APP);
        }
        mEditor.commit();

        mTrackList = getListView();
        mTrackList.setOnCreateContextMenuListener(this);

        mTrackList.setCacheColorHint(Color.TRANSPARENT);
        mTrackList.setTextFilterEnabled(true);

        // Screen Lock title bar
        viewTitle = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.app_settings_titlebar, null);
        ((TextView) viewTitle.findViewById(R.id.title)).setText("Screen Lock");
        // Registering a listener, even an empty one, makes the title row clickable, so taps on it
        // are consumed with no effect.
        viewTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        // screenlock widget selection
        widgetView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.app_settings_item, null);
        ((TextView) widgetView.findViewById(R.id.line1)).setText("Widget");
        ((TextView) widgetView.findViewById(R.id.line2)).setText("Select a lock screen widget");
        widgetView.findViewById(R.id.icon).setVisibility(View.GONE);
        widgetView.findViewById(R.id.checkbox).setVisibility(View.GONE);

        // show hide system statusbar
        statusbarView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.app_settings_item, null);
        ((TextView) statusbarView.findViewById(R.id.line1)).setText("Hide Statusbar");
        ((TextView) statusbarView.findViewById(R.id.line2)).setText("Hide Statusbar");
        statusbarView.findViewById(R.id.icon).setVisibility(View.GONE);
        mToggleSwitch = (CheckBox) statusbarView.findViewById(R.id.checkbox);
        mToggleSwitch.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // The row is built and its checkbox kept in sync, but it is not shown in the list.
        statusbarView.setVisibility(View.GONE);

        mAdapter = new SettingsListAdapter();
        setListAdapter(mAdapter);

        registerForContextMenu(mTrackList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {

        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        int position = mi.position;

        // Position 1 is widgetView in the adapter; the other rows add no menu items.
        if (position == 1) {
            menu.setHeaderTitle("Widget");
            menu.add(0, SCREENLOCK_NONE, SCREENLOCK_NONE, "None");
            menu.add(0, SCREENLOCK_APP, SCREENLOCK_APP, "App");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                menu.add(0, SCREENLOCK_NATIVE, SCREENLOCK_NATIVE, "Native");
            }
            // An exclusive checkable group makes the options behave like radio buttons.
            menu.setGroupCheckable(0, true, true);

            // Works because the items were added in the order of their constants. For example,
            // screenlockType 1 checks the second item, "App".
            menu.getItem(screenlockType).setChecked(true);
            mMenu = menu;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        // Each branch stores the choice, commits it, and then lets updateViews re-read it from the
        // preferences rather than trusting the field.
        switch (item.getItemId()) {
            case SCREENLOCK_NONE:
                screenlockType = SCREENLOCK_NONE;
                mEditor.putInt(SCREENLOCK_TYPE, screenlockType);
                mEditor.commit();

                updateViews();
                break;

            case SCREENLOCK_APP:
                screenlockType = SCREENLOCK_APP;
                mEditor.putInt(SCREENLOCK_TYPE, screenlockType);
                mEditor.commit();

                updateViews();
                break;

            case SCREENLOCK_NATIVE:
                screenlockType = SCREENLOCK_NATIVE;
                mEditor.putInt(SCREENLOCK_TYPE, screenlockType);
                mEditor.commit();

                updateViews();
                break;

            default:
                // Ids other than the SCREENLOCK_* values go to the default handling.
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    private MusicUtils.ServiceToken mToken;

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter f = new IntentFilter();
        f.addAction("mobi.synotor.music.player.metachanged");
        f.addAction("mobi.synotor.music.player.queuechanged");
        registerReceiver(mTrackListListener, f);
        // Called directly with null arguments to refresh the now-playing display right away; this
        // works because the handler ignores both arguments.
        mTrackListListener.onReceive(null, null);
        updateViews();
        MusicUtils.setSpinnerState(this);
    }

    /**
     * Syncs the controls with the stored preferences. The status-bar text and checkbox are enabled
     * only for the app lock screen, so choosing "None" (0) or "Native" (2) greys them out.
     */
    private void updateViews() {
        boolean hideStatusBar = mPreferences.getBoolean(HIDE_STATUSBAR, false);
        mToggleSwitch.setChecked(hideStatusBar);

        screenlockType = mPreferences.getInt(SCREENLOCK_TYPE, SCREENLOCK_NONE);

        LinearLayout view = (LinearLayout) statusbarView.findViewById(R.id.text);
        // Disables each child of the text container one by one, since disabling the container
        // alone would not change how its children are drawn.
        for (int i = 0; i < view.getChildCount(); i++) {
            view.getChildAt(i).setEnabled(screenlockType == SCREENLOCK_APP);
        }
        mToggleSwitch.setEnabled(screenlockType == SCREENLOCK_APP);
    }

    private BroadcastReceiver mTrackListListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MusicUtils.updateNowPlaying(AppSettingsActivity.this);
        }
    };

    @Override
    public void onPause() {
        // Balances the registerReceiver call in onResume, so broadcasts are only handled while the
        // activity is in the foreground.
        unregisterReceiver(mTrackListListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        MusicUtils.unbindFromService(mToken);
        super.onDestroy();
    }

    public void widgetChanged(int index) {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MusicUtils.updateNowPlaying(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Without the service connection the screen closes rather than staying open with a stale
        // now-playing state.
        finish();
    }

    private SettingsListAdapter mAdapter;
    private View viewTitle;
    private View widgetView;
    private View statusbarView;

    /**
     * Fixed three-row adapter that hands back the views built in onCreate instead of recycling
     * convertView; getItem returns null, so rows carry no data objects.
     */
    private class SettingsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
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
                convertView = viewTitle;
            }
            else if (position == 1) {
                convertView = widgetView;
            }
            else if (position == 2) {
                convertView = statusbarView;
            }

            return convertView;
        }
    }

}
