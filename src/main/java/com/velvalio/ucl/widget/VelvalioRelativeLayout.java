/*
 * A RelativeLayout that keeps the android:background resource id given in XML, so VelvalioWidget
 * callers can read it back. The image id is always 0, and the background id stays 0 for a layout
 * constructed in code.
 */
package com.velvalio.ucl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class VelvalioRelativeLayout extends RelativeLayout implements VelvalioWidget {

    private int backgroundResourceId;

    public VelvalioRelativeLayout(Context context) {
        super(context);
    }

    public VelvalioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            backgroundResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", 0);
        }
    }

    public int getImageResourceId() {
        return 0; //no image
    }

    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }
}
