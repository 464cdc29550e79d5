// Stand-in for the Facebook Audience Network SDK, which no registry serves: only the members this app
// calls. Nothing reaches the network: a load finishes at once with an empty ad.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdIconView extends View {
    public AdIconView(Context context) {
        super(context);
    }

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
