/*
 * Shows an editable bookmark dialog: the page URL as read-only text, the title in an editable
 * field, and the site's favicon as a thumbnail. Views are bound in onCreate, so they exist only
 * once the dialog is shown. Both buttons dismiss the dialog first and then report to the
 * InputCallback: OK passes the edited title through onInput, and Cancel calls onCancel.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.security.videovault.R;

import app.callback.InputCallback;
import app.media2.ThumbnailLoader;
import browser.BrowserUtils;

public class BookmarkEditDialog extends Dialog {
    private final String title;
    private final String url;
    private EditText titleEdit = null;
    private final InputCallback listener;
    private final Context context;
    private final ThumbnailLoader imageLoader;

    public BookmarkEditDialog(Context context, int theme, String title, String url, 
            InputCallback listener, ThumbnailLoader imageLoader) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.url = url;
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    private void onCancelClicked(View v) {
        this.dismiss();
        listener.onCancel();
    }

    /**
     * Reports the field's text exactly as typed, with no trimming or empty check, so an empty
     * title reaches the listener as "".
     */
    private void onOkClicked(View v) {
        this.dismiss();
        listener.onInput(titleEdit.getText().toString());
    }

    protected void bindViews() {
        TextView textView = (TextView)findViewById(R.id.tv_bookmark_url);
        textView.setText(url);

        titleEdit = (EditText)findViewById(R.id.et_bookmark_title);
        titleEdit.setText(title);
        // Selects the whole existing title, so the user's first keystroke replaces it rather than
        // appending to it.
        titleEdit.setSelection(0, title.length());
        titleEdit.setFocusable(true);

        ImageView thumbView = (ImageView)findViewById(R.id.iv_bookmark_thumb);
        // Builds an HTTP favicon address from the URL's host, for example "/favicon.ico" on that
        // host. If resolving the host or starting the load throws, the catch shows the bundled
        // bookmark icon instead.
        try {
            String hostName = BrowserUtils.getHostName(url);
            String path = ImageDownloader.Scheme.HTTP.wrap(hostName + "/favicon.ico");
            imageLoader.display(path, thumbView, false);
        } catch (Exception e) {
            Bitmap bitmap = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.ic_browser_bookmark);
            thumbView.setImageBitmap(bitmap);
        }

        textView = (TextView)findViewById(R.id.tv_cancel);
        textView.setOnClickListener(v -> onCancelClicked(v));

        textView = (TextView)findViewById(R.id.tv_ok);
        textView.setOnClickListener(v -> onOkClicked(v));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_bookmark_editable_dialog);
        bindViews();
    }

}
