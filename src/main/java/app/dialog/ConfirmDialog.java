/*
 * Shows a message with OK and cancel buttons and reports the choice to a ConfirmCallback,
 * dismissing the dialog after either callback returns. Title, button texts and colors are
 * optional: an empty title hides its view, an empty button text keeps the layout's text, and a
 * color of 0 keeps the layout's color.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.security.videovault.R;

import app.callback.ConfirmCallback;

public class ConfirmDialog extends Dialog {

    private String title;
    private String message;
    private String cancelText;
    private String okText;
    /**
     * Raw color values rather than resource ids, since they go straight to setTextColor; only the
     * second constructor sets them.
     */
    private int     okColor = 0;
    private int    cancelColor = 0;

    private ConfirmCallback listener;

    public ConfirmDialog(Context context, int theme, String title, String message, String okText, String cancelText, ConfirmCallback listener) {
        super(context, theme);
        this.title = title;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
        this.listener = listener;
    }

    public ConfirmDialog(Context context, int theme, String title, String message, String okText, String cancelText, int okColor, int cancelColor, ConfirmCallback listener) {
        super(context, theme);
        this.title = title;
        this.message = message;
        this.okText = okText;
        this.cancelText = cancelText;
        this.okColor = okColor;
        this.cancelColor = cancelColor;
        this.listener = listener;
    }

    /**
     * The callback runs before dismiss, so it still sees the dialog open.
     */
    private void onCancelClicked(View view) {
        listener.onCancel();
        dismiss();
    }

    private void onOkClicked(View view) {
        listener.onConfirm();
        dismiss();
    }

    /**
     * Runs from onCreate after the layout is set. The message is always set, even when it is null
     * or empty.
     */
    protected void bindViews() {

        TextView titleLabel = (TextView)findViewById(R.id.tv_title);
        if(TextUtils.isEmpty(title))
            titleLabel.setVisibility(View.GONE);
        else
            titleLabel.setText(title);

        TextView messageLabel = (TextView)findViewById(R.id.tv_message);
        messageLabel.setText(message);

        TextView cancelLabel = (TextView)findViewById(R.id.tv_cancel);
        if(!TextUtils.isEmpty(cancelText)) {
            cancelLabel.setText(cancelText);
        }
        if(cancelColor != 0){
            cancelLabel.setTextColor(cancelColor);
        }

        cancelLabel.setOnClickListener((v) -> onCancelClicked(v));

        TextView okLabel = (TextView)findViewById(R.id.tv_ok);
        if(!TextUtils.isEmpty(okText))
            okLabel.setText(okText);
        if(okColor != 0)
            okLabel.setTextColor(okColor);
        okLabel.setOnClickListener((v) -> onOkClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_message_dialog);
        bindViews();
    }
}
