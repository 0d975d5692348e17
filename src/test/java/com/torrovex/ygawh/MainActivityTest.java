/*
 * Robolectric tests that start MainActivity with its HTTP requests routed to the rule's local
 * server over stubs/www, then check the activity dialog and the update notice. start() waits for
 * the first shown dialog to close and logs each dialog still up. imageOf reads back the drawable
 * an ImageView was created from, which is how a dialog's theme is identified.
 */
package com.torrovex.ygawh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;

import com.torrovex.ygawh.utils.ActivityTheme;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StandIn standIn = new StandIn(new File("stubs/www"));

    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The assertions run only after the first dialog shown has closed. idleUntil fails the
        // test if that takes over ten seconds.
        StandIn.idleUntil(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("MainActivity shows: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
            } else if (dialog.isShowing()) {
                // The activity dialog is not an AlertDialog, so it is named by the resource its
                // title image came from.
                int title = shadowOf(((ImageView) dialog.findViewById(R.id.mTitleImageView)).getDrawable()).getCreatedFromResId();
                System.out.println("MainActivity shows: the activity dialog, " + activity.getResources().getResourceEntryName(title));
            }
        }
        return activity;
    }

    private static int imageOf(ActivityDialogFragment fragment, int id) {
        return shadowOf(((ImageView) fragment.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsActivityDialogAndUpdateNotice() throws Exception {
        MainActivity activity = start();
        ActivityDialogFragment fragment = (ActivityDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("activity");
        assertTrue(fragment.getDialog().isShowing());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("版本更新", shadowOf(notice).getTitle());
    }

    @Test
    public void activityDialogShowsThemeAndHandlesItsImages() throws Exception {
        MainActivity activity = start();
        ActivityDialogFragment shown = (ActivityDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("activity");
        boolean themed = false;
        // The activity picks index 0, 1 or 2 at random, so the check passes when both the title
        // and control images match any one of these three themes.
        for (int i = 0; i < 3; i++) {
            ActivityTheme theme = ActivityTheme.getTheme(i);
            themed |= imageOf(shown, R.id.mTitleImageView) == theme.getTitle() && imageOf(shown, R.id.mContralImageView) == theme.getButton();
        }
        assertTrue(themed);
        shown.getView().findViewById(R.id.mCloseImageView).performClick();
        // Closing may leave the fragment without a dialog, so a null dialog also counts as closed.
        assertFalse(shown.getDialog() != null && shown.getDialog().isShowing());

        final View[] clicked = new View[1];
        // Index 3 lies outside the activity's random range. The assertions expect it to use the
        // title1 and button1 images.
        ActivityDialogFragment other = ActivityDialogFragment.getInstance(3).setOnControlClickListener(v -> clicked[0] = v);
        other.show(activity.getSupportFragmentManager(), "other");
        // show commits asynchronously, so executing pending transactions first makes the
        // fragment's view exist.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(R.drawable.dialog_activity_title1, imageOf(other, R.id.mTitleImageView));
        assertEquals(R.drawable.dialog_activity_button1, imageOf(other, R.id.mContralImageView));
        Dialog dialog = other.getDialog();
        // One tap on the control image must both close the dialog and hand the tapped view to the
        // listener.
        other.getView().findViewById(R.id.mContralImageView).performClick();
        assertFalse(dialog.isShowing());
        assertSame(other.getView().findViewById(R.id.mContralImageView), clicked[0]);
    }
}
