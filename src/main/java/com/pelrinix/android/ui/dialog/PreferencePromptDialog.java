/*
 * Asks the user whether to enable a named setting, with an enable and a disable button. Title,
 * content and optional listeners for each button are stored by setters and applied in onCreate
 * after the layout is inflated and bound. A button with no listener of its own falls back to this
 * dialog's onClick, which dismisses it.
 */
package com.pelrinix.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pelrinix.android.R;

public class PreferencePromptDialog extends Dialog implements View.OnClickListener {

    @Bind(R.id.dialog_enable)  Button enableButton;
    @Bind(R.id.dialog_disable) Button disableButton;
    @Bind(R.id.dialog_title)   TextView titleText;
    @Bind(R.id.dialog_content) TextView contentText;

    /**
     * Empty defaults mean setText receives "" rather than null when no text was set.
     */
    private String title = "", content = "";
    private String settingName;

    private View.OnClickListener enabledListener;
    private View.OnClickListener disabledListener;

    /**
     * settingName is used only in the enable button's label.
     */
    public PreferencePromptDialog(Context context, String settingName) {
        super(context);
        this.settingName = settingName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_permission_prompt);
        ButterKnife.bind(this);

        // Each button falls back independently, so one button can have a custom listener while the
        // other just dismisses.
        if (enabledListener == null) {
            enableButton.setOnClickListener(this);
        } else {
            enableButton.setOnClickListener(enabledListener);
        }

        if (disabledListener == null) {
            disableButton.setOnClickListener(this);
        } else {
            disableButton.setOnClickListener(disabledListener);
        }

        titleText.setText(title);
        contentText.setText(content);
        // With settingName "Location" the label reads "Yes, enable Location"; the label is built
        // once, here.
        enableButton.setText(String.format("Yes, enable %s", settingName));
    }

    /**
     * A String parameter makes this an overload of Dialog.setTitle(CharSequence) that only stores
     * the value for onCreate.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setOnEnableListener(View.OnClickListener listener) {
        this.enabledListener = listener;
    }

    public void setOnDisableListener(View.OnClickListener listener) {
        this.disabledListener = listener;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Either button dismisses when it uses this fallback listener.
        if (viewId == R.id.dialog_enable ||
                viewId == R.id.dialog_disable){
            dismiss();
        }
    }
}
