/*
 * Stand-in for the showcase view library's listener
 * (smartdevelop.ir.eram.showcaseviewlib.listener): told when a guide is dismissed. Not the real
 * library.
 */
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

public interface GuideListener {
    /**
     * @param view the target view of the dismissed guide
     */
    void onDismiss(View view);
}
