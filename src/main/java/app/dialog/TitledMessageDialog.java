/*
 * Shows a title and a message with a single OK button; tapping it dismisses the dialog and then,
 * if one was given, calls the DismissListener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.security.videovault.R;

import app.callback.DismissListener;

public class TitledMessageDialog extends Dialog {

    private String title;
    private String message;
    private DismissListener callback = null;

    public TitledMessageDialog(Context context, int theme, String title, String message) {
        super(context, theme);
        this.title = title;
        this.message = message;
    }

    public TitledMessageDialog(Context context, int theme, String title, String message, DismissListener callback) {
        super(context, theme);
        this.title = title;
        this.message = message;
        this.callback = callback;
    }

    /**
     * With the short constructor, callback stays null and only the dismiss happens; otherwise the
     * listener runs after the dialog has been told to close.
     */
    private void onOkClicked(View view) {
        dismiss();
        if(callback != null)
            callback.onDismiss();
    }

    /**
     * Title and message are set exactly as given, and neither view is hidden when empty, unlike in
     * ConfirmDialog.
     */
    protected void bindViews() {

        TextView titleLabel = (TextView)findViewById(R.id.tv_title);
        titleLabel.setText(title);

        TextView messageLabel = (TextView)findViewById(R.id.tv_message);
        messageLabel.setText(message);

        TextView okLabel = (TextView)findViewById(R.id.tv_ok);
        okLabel.setOnClickListener((v) -> onOkClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_information_message_dialog_with_title);
        bindViews();
    }
}
