/*
 * Maps an index to a pair of drawable resource ids, a dialog title image and its button image,
 * drawn from a fixed table of three themes.
 */
package com.torrovex.ygawh.utils;

import com.torrovex.ygawh.R;

public class ActivityTheme {
    private static final ActivityTheme[] THEMES = new ActivityTheme[]{
            new ActivityTheme(R.drawable.dialog_activity_title1, R.drawable.dialog_activity_button1),
            new ActivityTheme(R.drawable.dialog_activity_title2, R.drawable.dialog_activity_button2),
            new ActivityTheme(R.drawable.dialog_activity_title3, R.drawable.dialog_activity_button3)
    };

    private int title;
    private int button;

    public int getTitle() {
        return title;
    }

    public int getButton() {
        return button;
    }

    public ActivityTheme(int title, int button) {
        this.title = title;
        this.button = button;
    }

    public static ActivityTheme getTheme(int position) {
        // Any index below 0 or at least 3 falls back to 0, so both 3 and -1 return the first pair.
        position = position < 0 ||  position >= THEMES.length? 0 : position;
        return THEMES[position];
    }
}
