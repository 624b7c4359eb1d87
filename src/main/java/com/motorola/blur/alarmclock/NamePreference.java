/*
 * Shows an alarm-name text field inside a preference row and reports edits to a listener. setText
 * stores a name in mNameText, and onBindView copies it into the field. One handler object listens
 * for key, touch and focus events on the field. Each event copies the field's text back into
 * mNameText and passes it to the listener stored by setOnPreferenceChangeListener.
 */
package com.motorola.blur.alarmclock;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class NamePreference extends Preference
{
    private EditText mAlarmName;
    /**
     * Set by setText before binding and refreshed from the field on every handled event, so a
     * rebind shows what was last typed.
     */
    private String mNameText;
    private Preference mPreference;
    private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener;

    public NamePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The widget layout must hold an EditText with id mynameentry, which both onCreateView and
        // onBindView look up.
        setWidgetLayoutResource(R.layout.name_preference);
        mPreference = this;
    }

    protected void onBindView(View view)
    {
        super.onBindView(view);

        mAlarmName = (EditText) view.findViewById(R.id.mynameentry);
        if (mAlarmName != null) {
            OnKeyListener onKeyListener = new OnKeyListener();
            mAlarmName.setText(mNameText);
            mAlarmName.setOnKeyListener(onKeyListener);
            mAlarmName.setOnTouchListener(onKeyListener);
            mAlarmName.setOnFocusChangeListener(onKeyListener);
        }
    }

    @Override
    public View onCreateView(ViewGroup parent)
    {
        View currentView = super.onCreateView(parent);
        mAlarmName = (EditText) currentView.findViewById(R.id.mynameentry);

        return currentView;
    }
    
    public void setText(String text)
    {
        mNameText = text;
    }

    public String getText()
    {
        // Reads the live field rather than mNameText, so it needs a view to have been created or
        // bound first.
        return mAlarmName.getText().toString();
    }

    // Reports the current name text to the change listener on key, touch and focus events.
    private class OnKeyListener implements View.OnKeyListener,
                                View.OnTouchListener,
                                View.OnFocusChangeListener {
        public boolean onKey(View nameEdit, int keyCode, KeyEvent keyEvent) {
            mNameText = mAlarmName.getText().toString();
            nameEdit.setOnKeyListener(new OnKeyListener());
            mOnPreferenceChangeListener.onPreferenceChange(mPreference, mNameText);
            // Returning false leaves the event unconsumed, so the EditText still handles typing
            // and taps as usual.
            return false;
        }
        
        public boolean onTouch(View nameEdit, MotionEvent event) {
            mNameText = mAlarmName.getText().toString();
            nameEdit.setOnTouchListener(new OnKeyListener());
            mOnPreferenceChangeListener.onPreferenceChange(mPreference, mNameText);
            return false;
        }

        public void onFocusChange(View nameEdit, boolean hasFocus) {
            mNameText = mAlarmName.getText().toString();
            nameEdit.setOnFocusChangeListener(new OnKeyListener());
            mOnPreferenceChangeListener.onPreferenceChange(mPreference, mNameText);
        }
    }

    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener listener)
    {
        // The inner handlers call this field, passing this preference and the current text.
        mOnPreferenceChangeListener = listener;
    }
}
