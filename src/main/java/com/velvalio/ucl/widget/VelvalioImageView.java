/*
 * An ImageView that records its android:src and android:background resource ids from XML, so they
 * can be read back through VelvalioWidget. Both ids stay 0 when the view is built in code or an
 * attribute is missing.
 */
package com.velvalio.ucl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class VelvalioImageView extends ImageView implements VelvalioWidget {

    private int imageResourceId, backgroundResourceId;

    public VelvalioImageView(Context context) {
        super(context);
    }

    public VelvalioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            backgroundResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "background", 0);
            imageResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        }
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }
}
