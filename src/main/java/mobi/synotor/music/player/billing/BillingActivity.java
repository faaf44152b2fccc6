/*
 * Records which items the store reports as purchased in private preferences, and tells the
 * subclass through updateUI when billing support, a purchase or the stored ownership changes.
 * onCreate opens the preferences and asks for billing support. onStart attaches this screen as the
 * listener, onStop removes it, and checkPurchases reads the stored answer.
 */
package mobi.synotor.music.player.billing;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * A list screen that sells items through the store's billing service. Its subclass hears of the
 * billing state through updateUI: 0 billing available, 1 unavailable, 2 a purchase changed, 3
 * re-check the owned items. Answers reach it only between onStart and onStop.
 */
public abstract class BillingActivity extends ListActivity implements BillingService.Listener {

    /** The app's own record of owned items, private to it and kept across launches. */
    private static final String OWNED_ITEMS = "owned_items";

    protected BillingService mBillingService;
    private SharedPreferences mOwnedItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOwnedItems = getSharedPreferences(OWNED_ITEMS, MODE_PRIVATE);
        mBillingService = new BillingService();
        mBillingService.checkBillingSupported();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBillingService.setListener(this);
        // An item owned earlier unlocks at once.
        updateUI(3);
    }

    @Override
    protected void onStop() {
        mBillingService.setListener(null);
        super.onStop();
    }

    @Override
    public void onBillingSupported(boolean supported) {
        updateUI(supported ? 0 : 1);
    }

    @Override
    public void onPurchaseStateChange(String itemId, int purchaseState) {
        // Any state other than PURCHASED stores false, so a later report can take an item back.
        // commit writes before updateUI runs, so the subclass reads the new value.
        mOwnedItems.edit().putBoolean(itemId, purchaseState == BillingService.PURCHASED).commit();
        updateUI(2);
    }

    /**
     * False for an item never reported.
     */
    protected boolean checkPurchases(String itemId) {
        return mOwnedItems.getBoolean(itemId, false);
    }

    protected abstract void updateUI(int action);
}
