/*
 * Shows a borderless popup that the back key cannot close, with a title image and an action-button
 * image taken from one of a fixed set of themes picked by an index. getInstance stores the index.
 * onCreateView strips the title bar and background and inflates the layout. onActivityCreated then
 * finds the views, wires their clicks and applies the theme. Tapping the close image or the action
 * image dismisses the popup, and the action image then forwards the click to the listener given
 * through the chainable setter.
 */
package com.torrovex.ygawh;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.torrovex.ygawh.utils.ActivityTheme;

public class ActivityDialogFragment extends DialogFragment {
    private int position;
    private ImageView mTitleImageView;
    private ImageView mContralImageView;
    private ImageView mCloseImageView;
    private View.OnClickListener controlClickListener;

    public static ActivityDialogFragment getInstance(int position) {
        ActivityDialogFragment dialogFragment = new ActivityDialogFragment();
        // The index is kept only in this field, so an instance made by the default constructor has
        // 0 and shows the first theme.
        dialogFragment.position = position;
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // A window feature has to be requested before the content view is attached, which is why
        // this happens here rather than after the view exists.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The back key and touches outside do not close the popup, so the two images are the only
        // way out.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Inflating with attachToRoot false lets the DialogFragment attach the view to the dialog
        // itself.
        return inflater.inflate(R.layout.fragment_activity_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        initView(getView());
        // Out-of-range indexes are clamped by getTheme, so position 5 or -1 shows the first theme.
        refreshView(ActivityTheme.getTheme(position));
    }

    private void refreshView(ActivityTheme randomTheme) {
        mTitleImageView.setImageResource(randomTheme.getTitle());
        mContralImageView.setImageResource(randomTheme.getButton());
    }

    private void initView(View view) {
        mTitleImageView = view.findViewById(R.id.mTitleImageView);
        mContralImageView = view.findViewById(R.id.mContralImageView);
        mCloseImageView = view.findViewById(R.id.mCloseImageView);
        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mContralImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the listener runs, so the listener sees a closing
                // dialog and never runs if no listener was set.
                dismiss();
                if (controlClickListener != null) {
                    controlClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * Returns this so it can be chained straight after getInstance.
     */
    public ActivityDialogFragment setOnControlClickListener(View.OnClickListener l) {
        this.controlClickListener = l;
        return this;
    }
}
