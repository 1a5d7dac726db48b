package com.tormeto.mct;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

public class NestApp {
    /**
     * Draws the text of a TextView underlined, as a link; other views are left as they are.
     */
    public static void underlineTextView(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
