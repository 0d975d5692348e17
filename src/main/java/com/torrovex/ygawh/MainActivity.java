/*
 * Launch screen that runs an update check through UpdateManager, then shows the activity dialog
 * under the tag "activity" with a random theme index of 0, 1 or 2.
 */
package com.torrovex.ygawh;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.torrovex.ygawh.utils.UpdateManager;

import java.util.Random;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new UpdateManager(this).checkUpdate();
        ActivityDialogFragment.getInstance(new Random().nextInt(3))
                .show(getSupportFragmentManager(), "activity");
    }
}
