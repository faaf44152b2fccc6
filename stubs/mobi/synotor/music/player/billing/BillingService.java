/*
 * Stand-in for the store's in-app billing service, which is not rebuilt here. It answers that
 * billing is supported, and answers every purchase request as not purchased (cancelled), later on
 * the main thread as the store would. Only a test's own call to answerPurchasedForTest makes it
 * answer purchased.
 */
package mobi.synotor.music.player.billing;

import android.os.Handler;
import android.os.Looper;

public class BillingService {

    public static final int PURCHASED = 0;
    public static final int CANCELED = 1;

    /** Hears the store's answers, on the main thread. */
    public interface Listener {
        void onBillingSupported(boolean supported);

        void onPurchaseStateChange(String itemId, int purchaseState);
    }

    private static boolean sAnswerPurchased;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;

    /** For tests only: whether later purchase requests are answered as purchased. */
    public static void answerPurchasedForTest(boolean purchased) {
        sAnswerPurchased = purchased;
    }

    /** Answers go to this listener; null drops them. */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean checkBillingSupported() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onBillingSupported(true);
                }
            }
        });
        return true;
    }

    public boolean requestPurchase(final String itemId, String developerPayload) {
        final int state = sAnswerPurchased ? PURCHASED : CANCELED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onPurchaseStateChange(itemId, state);
                }
            }
        });
        return true;
    }
}
