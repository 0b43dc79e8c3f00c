/*
 * Edit text whose key handling before the input method can be taken over by a pluggable listener.
 */
package com.ixtenix.talkingfriends.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class O7EditTextExtended extends EditText {

    private OnKeyPreImeListener onKeyPreImeListener;


    public O7EditTextExtended(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7EditTextExtended(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public O7EditTextExtended(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // When a listener is set, its result replaces the default for every key, and it receives
        // neither the key code nor the event. Setting the listener back to null restores the
        // default behaviour.
        return onKeyPreImeListener != null ? onKeyPreImeListener.onKeyPreIme() : super.onKeyPreIme(keyCode, event);
    }

    public OnKeyPreImeListener getOnKeyPreIme() {
        return onKeyPreImeListener;
    }

    public void setOnKeyPreIme(OnKeyPreImeListener onKeyPreImeListener) {
        this.onKeyPreImeListener = onKeyPreImeListener;
    }

    /**
     * Key Pre IME listener
     */
    public static interface OnKeyPreImeListener {
        /**
         * Return true to consume the key before the input method gets it.
         */
        public boolean onKeyPreIme();
    }

}
