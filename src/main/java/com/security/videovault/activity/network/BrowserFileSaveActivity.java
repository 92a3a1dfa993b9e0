/*
 * Lets the user confirm a file name for a download task passed in the "download_info" extra. It
 * shows the task's MIME type, its size and an icon for the content type, and finishes at once when
 * no task arrives. The save button is enabled only while the name field is non-empty. Saving goes
 * from onSaveClick to startDownload, which fixes the title, stores the task, hands it to
 * FrameTabActivity.downloadManager, broadcasts a badge update, may schedule an ad broadcast, and
 * finishes.
 */
package com.security.videovault.activity.network;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;

import app.base.BaseActivity;
import compat.ColorCompat;
import app.data.MediaDatabase;
import app.media2.AppUtils;
import app.media2.FileStorage;
import model.DownloadTask;

public class BrowserFileSaveActivity extends BaseActivity {

    // UI components
    private EditText fileNameEdit = null;

    private LinearLayout loadingPanel = null;

    // State
    private DownloadTask downloadInfo = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_file_save);

        initView();
    }

    /**
     * The task is read before any view is filled, and a missing task finishes the activity and
     * returns, so no later step touches a null downloadInfo.
     */
    private void initView() {
        setupTopBar();

        // Get extras
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            downloadInfo = intent.getParcelableExtra("download_info");
        }

        if (downloadInfo == null) {
            forwardFinish(false);
            return;
        }

        // File name editor
        fileNameEdit = findViewById(R.id.et_filename);
        // Both onTextChanged and afterTextChanged recompute the button state from the current
        // length; beforeTextChanged does nothing.
        fileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                updateSaveButton(value.length() > 0);
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButton(s.toString().length() > 0);
            }
        });
        fileNameEdit.setOnEditorActionListener(this::onEditorAction);

        // Setting the text fires the watcher, and the explicit update below also covers an empty
        // initial name, which leaves the button disabled.
        fileNameEdit.setText(downloadInfo.getFileName());
        String text = fileNameEdit.getText().toString();
        updateSaveButton(!TextUtils.isEmpty(text));

        // Information
        TextView infoText = findViewById(R.id.tv_information);
        StringBuilder sb = new StringBuilder();
        // An empty content type is shown as "video/mp4", and the size follows after two spaces
        // only when it is positive; for example, an empty type with size 0 shows just "video/mp4".
        String mime = TextUtils.isEmpty(downloadInfo.getContentType()) ? "video/mp4" : downloadInfo.getContentType();
        if (downloadInfo.getContentSize() > 0) {
            sb.append(mime).append("  ").append(AppUtils.formatFileSize(downloadInfo.getContentSize()));
        } else {
            sb.append(mime);
        }
        infoText.setText(sb.toString());

        // Loading panel
        loadingPanel = findViewById(R.id.llyt_loading_panel_waiting);

        attachTouchHiding(findViewById(R.id.lyt_root));

        // Move cursor to the start of the file name
        new Handler().postDelayed(this::selectFileName, 200);

        updateThumbnail();
    }

    private void startDownload() {
        String fileName = fileNameEdit.getText().toString();
        // The typed name is sanitized, then made unique within the chosen video directory. The
        // directory is the open vault's folder, if one is open. The task takes the resulting title.
        String safeFileName = FileStorage.getInstance(context).sanitizeFileName(fileName);
        String dir = FileStorage.getInstance(context).getDownloadDirectory(!TextUtils.isEmpty(app.getUrlFilter()));
        String uniqueTitle = MediaDatabase.getInstance(context).makeUniqueTitle(0, dir, safeFileName);
        downloadInfo.setTitle(uniqueTitle);

        // Notify user
        AppUtils.showToastAtOffset(context, getString(R.string.message_starting_download), Toast.LENGTH_SHORT);

        // The task group is saved to the database before it is handed to the download manager.
        MediaDatabase.getInstance(context).saveDownloadGroup(downloadInfo);
        FrameTabActivity.downloadManager.addTask(downloadInfo);

        // Set badge on tab button
        Intent intent = new Intent("com.security.videovault.media.download.setbadge");
        intent.setPackage("com.security.videovault");
        sendBroadcast(intent);

        // Unless ads are removed, the ad broadcast is posted 2000 ms later; the Handler still runs
        // it after this activity has finished.
        if (!app.isAdRemoved()) {
            new Handler().postDelayed(this::showFullScreenAd, 2000);
        }

        forwardFinish(false);
    }


    /**
     * The left button ends GONE, since the second call overrides INVISIBLE; the right button
     * becomes the save action.
     */
    private void setupTopBar() {
        // Setup navigation bar
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.leftButton.setVisibility(View.GONE);

        navBar.rightButton.setVisibility(View.VISIBLE);

        navBar.titleView.setText(getString(R.string.label_save_as));
        navBar.rightButton.setText(getString(R.string.label_save));

        navBar.rightButton.setOnClickListener(this::onSaveClick);
    }

    private void showFullScreenAd() {
        Intent intent = new Intent("com.security.videovault.show.full.screen.ad");
        intent.setPackage("com.security.videovault");
        sendBroadcast(intent);
    }

    /**
     * The listed IME actions and the Enter key only hide the keyboard and consume the event; they
     * do not start the download.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideSoftKeyboard(v);
            return true;
        }

        return false;
    }

    private void selectFileName() {
        fileNameEdit.setSelection(0);
    }

    private void onSaveClick(View v) {
        // A save tap is ignored while the loading panel is visible.
        if (loadingPanel != null && loadingPanel.getVisibility() == View.VISIBLE) {
            return;
        }

        hideSoftKeyboard(fileNameEdit);

        startDownload();
    }

    private void updateSaveButton(boolean enabled) {
        navBar.rightButton.setEnabled(enabled);
        // Enabled uses the title colour, and disabled uses a grey.
        navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), enabled ? R.color.color_navigation_bar_title : R.color.COLOR_FFc7c7cc, getTheme()));
    }

    /**
     * Substring tests run in order and the first match wins. For example, "audio/mpeg" gets the
     * audio thumbnail, "text/plain" the text icon, "image/png" the unknown-file icon, and an
     * unmatched or empty type the video thumbnail. A type containing both "pdf" and "text" gets
     * the PDF icon because that test comes first.
     */
    private void updateThumbnail() {
        ImageView thumb = findViewById(R.id.iv_thumb);

        String type = downloadInfo.getContentType();

        if (TextUtils.isEmpty(type)) {
            thumb.setImageResource(R.drawable.img_video_thumbnail);
        } else if (type.contains("pdf")) {
            thumb.setImageResource(R.drawable.ic_file_pdf);
        } else if (type.contains("audio")) {
            thumb.setImageResource(R.drawable.img_audio_thumbnail);
        } else if (type.contains("msword")) {
            thumb.setImageResource(R.drawable.ic_file_doc);
        } else if (type.contains("wordprocessingml.document")) {
            thumb.setImageResource(R.drawable.ic_file_doc);
        } else if (type.contains("application/rtf")) {
            thumb.setImageResource(R.drawable.ic_file_doc);
        } else if (type.contains("excel")) {
            thumb.setImageResource(R.drawable.ic_file_xls);
        } else if (type.contains("spreadsheetml.sheet")) {
            thumb.setImageResource(R.drawable.ic_file_xls);
        } else if (type.contains("ms-powerpoint")) {
            thumb.setImageResource(R.drawable.ic_file_ppt);
        } else if (type.contains("presentationml.presentation")) {
            thumb.setImageResource(R.drawable.ic_file_ppt);
        } else if (type.contains("text")) {
            thumb.setImageResource(R.drawable.ic_file_txt);
        } else if (type.contains("image")) {
            thumb.setImageResource(R.drawable.ic_file_unknown);
        } else {
            thumb.setImageResource(R.drawable.img_video_thumbnail);
        }
    }
}
