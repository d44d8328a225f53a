package com.raldevel.ficto.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * The text view the app's layouts use for titles, descriptions and tabs.
 */
public class BaseLineTextView extends AppCompatTextView {

    public BaseLineTextView(Context context) {
        super(context);
    }

    public BaseLineTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLineTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
