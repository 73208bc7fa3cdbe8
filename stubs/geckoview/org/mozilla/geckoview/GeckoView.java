/* Stand-in for GeckoView's GeckoView: a view that shows a session. It draws nothing. */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession mSession;

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSession(GeckoSession session) {
        mSession = session;
    }

    public GeckoSession getSession() {
        return mSession;
    }
}
