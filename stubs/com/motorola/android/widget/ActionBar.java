// Stand-in for the phone maker's framework class com.motorola.android.widget.ActionBar, which no
// registry serves: a bar that shows the buttons added to it side by side.
package com.motorola.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionBar extends LinearLayout {

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addButton(Button button) {
        addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }
}
