/*
 * Asks for a line of text in a dialog prefilled with the caller's text, with an optional message
 * above it and an optional hint, and reports the result to an InputCallback. Neither button
 * dismisses the dialog. bindViews runs once from onCreate, so setMessage takes effect only if it
 * is called before the dialog is first shown.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.security.videovault.R;

import app.callback.InputCallback;

import compat.ColorCompat;

public class EditTextDialog extends Dialog {

    private Context context;
    private EditText input = null;
    private String title;
    /**
     * Empty by default, which hides the message view.
     */
    private String message = "";
    private String text;
    private String hint = "";

    private InputCallback listener;

    public EditTextDialog(Context context, int theme, String title, String text, InputCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.text = text;
        this.listener = listener;
    }

    private void onCancelClicked(View view) {
        listener.onCancel();
    }

    /**
     * Sends the current field text, which may be empty; input is assigned only once bindViews has
     * run.
     */
    private void onOkClicked(View view) {
        listener.onInput(input.getText().toString());
    }

    protected void bindViews() {

        TextView titleLabel = (TextView)findViewById(R.id.tv_title);
        titleLabel.setText(title);

        TextView messageLabel = (TextView)findViewById(R.id.tv_message);
        if(TextUtils.isEmpty(message)){
            messageLabel.setVisibility(View.GONE);
        } else {
            messageLabel.setVisibility(View.VISIBLE);
            messageLabel.setText(message);
        }

        input = (EditText)findViewById(R.id.et_name);
        input.setText(text);
        if(!TextUtils.isEmpty(hint)) {
            input.setHintTextColor(ColorCompat.getColor(context.getResources(), R.color.lighter_gray, context.getTheme()));
            input.setHint(hint);
        }
        // Selects the whole prefilled text so typing replaces it. text must not be null, since its
        // length is read here.
        input.setSelection(0, text.length());
        input.setFocusable(true);

        TextView cancelLabel = (TextView)findViewById(R.id.tv_cancel);
        cancelLabel.setOnClickListener((v) -> onCancelClicked(v));

        TextView okLabel = (TextView)findViewById(R.id.tv_ok);
        okLabel.setOnClickListener((v) -> onOkClicked(v));
    }

    public EditTextDialog(Context context, int theme, String title, String text, String hint, InputCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.text = text;
        this.hint = hint;
        this.listener = listener;
    }

    public void setMessage(String text) {
        this.message = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_editable_dialog);
        bindViews();
    }
}
