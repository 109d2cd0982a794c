/*
 * Builds a one-button alert dialog whose icon and button background show success or failure. The
 * caller fixes the flag at construction and may set a title, content and click listener before the
 * dialog is first shown. onCreate inflates the layout, binds the views through ButterKnife and
 * then applies those stored values. Without a custom listener, the button just dismisses the
 * dialog.
 */
package com.pelrinix.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

    /**
     * isSuccess is read only in onCreate, where it picks between the success and failure icon and
     * button background.
     */
    public CustomDialog(Activity context, boolean isSuccess) {
        super(context);
        this.success = isSuccess;
    }

    /**
     * Null until ButterKnife.bind runs in onCreate, so they can't be touched before the dialog is
     * created.
     */
    @Bind(R.id.dialog_button) Button confirmButton;
    @Bind(R.id.dialog_title)  TextView titleText;
    @Bind(R.id.dialog_content) TextView contentText;
    @Bind(R.id.dialog_icon) ImageView imageView;
    /**
     * These are copied to the views only in onCreate, which runs once per dialog, so setting them
     * after the first show leaves the visible text unchanged.
     */
    private String title;
    private String content;
    private boolean success;


    private View.OnClickListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_custom);
        ButterKnife.bind(this);

        // A custom listener replaces this dialog's own onClick, so the dialog is then no longer
        // dismissed automatically; the caller's listener must do that.
        if (listener == null) {
            confirmButton.setOnClickListener(this);
        } else {
            confirmButton.setOnClickListener(listener);
        }

        if (success) {
            imageView.setImageResource(R.mipmap.dialog_success_icon);
            confirmButton.setBackgroundResource(R.drawable.dialog_button_success);
        } else {
            imageView.setImageResource(R.mipmap.dialog_failure_icon);
            confirmButton.setBackgroundResource(R.drawable.dialog_button_failure);
        }


        // Only the inflated layout shows, not the default window frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleText.setText(title);
        contentText.setText(content);
    }

    /**
     * Takes a String, so it overloads Dialog.setTitle(CharSequence) rather than overriding it; a
     * String argument selects this stored-value version.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The id check keeps dismissal tied to the confirm button, the only view given this
        // listener.
        int viewId = view.getId();
        if (viewId == R.id.dialog_button){
            dismiss();
        }
    }
}
