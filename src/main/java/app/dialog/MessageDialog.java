/*
 * Displays a two-button message dialog whose clicks are forwarded to a ButtonListener along with
 * the caller's requestCode. This lets one listener tell several dialogs apart.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.security.videovault.R;

public class MessageDialog extends Dialog {
    /**
     * Receives the button clicks. The dialog never dismisses itself, so the implementation must
     * close it.
     */
    public interface ButtonListener {
        public void onButton1(int requestCode);
        public void onButton2(int requestCode);
    }

    private final String title;
    private final String message;
    private final String button1Text;
    private final String button2Text;
    private final ButtonListener listener;
    private final int requestCode; 

    public MessageDialog(Context context, int theme, String title, String message, 
            String button1Text, String button2Text, ButtonListener listener, int requestCode) {
        super(context, theme);
        this.title = title;
        this.message = message;
        this.button1Text = button1Text;
        this.button2Text = button2Text;
        this.listener = listener;
        this.requestCode = requestCode;
    }

    private void onButton1Clicked(View v) {
        listener.onButton1(requestCode);
    }

    private void onButton2Clicked(View v) {
        listener.onButton2(requestCode);
    }
    
    protected void bindViews() {
        TextView textView = (TextView)findViewById(R.id.tv_title);
        // A null or empty title hides the title view completely, so the message sits at the top.
        if(!TextUtils.isEmpty(title)) {
            textView.setText(title);
        }
        else {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView)findViewById(R.id.tv_message);
        textView.setText(message);
        
        // The button texts are set as passed, and a null text simply leaves that button blank.
        TextView button1TextView = (TextView)findViewById(R.id.tv_button1);
        button1TextView.setText(button1Text);
        button1TextView.setOnClickListener(v -> onButton1Clicked(v));
        
        TextView button2TextView = (TextView)findViewById(R.id.tv_button2);
        button2TextView.setText(button2Text);
        button2TextView.setOnClickListener(v -> onButton2Clicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_message_dialog_with_2buttons);
        bindViews();
    }
}
