// Stand-in for Android-SpinKit's SpinKitView, which no reachable registry serves:
// a plain ProgressBar that layout inflation can create; MainActivity only shows and hides it.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    /**
     * Unlike the library, this ignores the SpinKit_Style and SpinKit_Color attributes.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
