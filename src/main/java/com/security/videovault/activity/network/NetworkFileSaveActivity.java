/*
 * Lets the user name a file before downloading a URL handed over in the intent extras "title",
 * "url", "mime-type" and "file_size". The Save button and the keyboard action both lead to
 * startDownload. It runs the block, duplicate and mobile-data checks in that order and stops at
 * the first that fails. When all pass it builds a DownloadTask with one DownloadItem, stores it in
 * MediaDatabase and queues it on FrameTabActivity.downloadManager. It then broadcasts the badge
 * refresh that NetworkActivity listens for and pops this screen from the tab group.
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
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.data.MediaDatabase;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.NetworkHelper;
import app.media2.PrefsHelper;

import com.security.videovault.R;
import com.security.videovault.activity.navigation.FrameTabActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.DownloadItem;
import model.DownloadTask;

import org.json.JSONArray;

import compat.ColorCompat;

public class NetworkFileSaveActivity extends BaseActivity
{ // save url activity
    private EditText fileNameInput = null;

    private LinearLayout loadingPanel = null;

    /**
     * Filled from the "url" extra in initViews; getStringExtra returns null when the extra is
     * absent, so the "" default does not survive that case.
     */
    private String url = "";

    private String mimeType = "";

    private void initViews()
    {
        setupActionBar();

        Intent data = getIntent();
        String fileName = data.getStringExtra("title");
        this.url = data.getStringExtra("url");
        this.mimeType = data.getStringExtra("mime-type");
        long fileSize = data.getLongExtra("file_size", 0);
        this.fileNameInput = (EditText) findViewById(R.id.et_filename);
        // Keeps the Save button enabled only while the text is non-empty, updating it both during
        // and after each edit.
        this.fileNameInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                boolean enabled = s.toString().length() > 0;
                setSaveEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String string = s.toString();
                boolean enabled = string.length() > 0;
                setSaveEnabled(enabled);
            }

        });
        this.fileNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return NetworkFileSaveActivity.this.onEditorAction(v, actionId, event);
            }
        });

        // setText fires the watcher; the explicit setSaveEnabled also covers a null title, which
        // leaves the field empty.
        this.fileNameInput.setText(fileName);
        setSaveEnabled(!TextUtils.isEmpty(fileName));

        TextView information = (TextView) findViewById(R.id.tv_information);
        // Shows, for example, "video/mp4 , " followed by the size from AppUtils.formatFileSize; a
        // missing file_size extra counts as 0.
        information.setText(this.mimeType + " , " + AppUtils.formatFileSize(fileSize));

        this.loadingPanel = (LinearLayout) findViewById(R.id.llyt_loading_panel_waiting);

        // Moves the cursor to the start of the name 200 ms after setup, once the text set above is
        // in place.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                resetSelection();
            }
        }, 200);

        attachTouchHiding(findViewById(R.id.lyt_root));

        setThumbnail();
    }

    /**
     * Asks the database whether this URL is already being downloaded; if so a notice dialog is
     * shown and true stops startDownload.
     */
    private boolean checkDuplicateInQueue(String url)
    {
        boolean duplicateQueue = MediaDatabase.getInstance(this.context).isDownloadingUrl(url);
        if (duplicateQueue)
        {
            String title = getString(R.string.label_notification);
            String message = getString(R.string.message_already_exist_queue);
            showMessageDialog(title, message, true);
            return true;
        }

        return false;
    }

    /**
     * Returns true to refuse the URL; an empty URL is always refused. The pattern list is a JSON
     * array of regular expressions from app.getProhibitedPatterns, replaced by the single pattern
     * "(youtube)" when isYoutubeBlocked is set.
     */
    private boolean isUrlBlocked(String url)
    {
        if (TextUtils.isEmpty(url))
        {
            return true;
        }

        String blockedUrls = this.app.getProhibitedPatterns();
        if (this.app.isYoutubeBlocked())
        {
            blockedUrls = "[\"(youtube)\"]";
        }

        if (TextUtils.isEmpty(blockedUrls))
        {
            return false;
        }

        JSONArray blockedUrlArray = null;
        try
        {
            blockedUrlArray = new JSONArray(blockedUrls);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // An empty string, unparseable JSON or an empty array means nothing is blocked, and the
        // URL validity check below is then skipped as well.
        if (blockedUrlArray == null || blockedUrlArray.length() <= 0)
        {
            return false;
        }

        if (!URLUtil.isValidUrl(url))
        {
            return true;
        }

        try
        {
            for (int i = 0; i < blockedUrlArray.length(); i++)
            {
                String blockRegex = blockedUrlArray.getString(i);
                Pattern pattern = Pattern.compile(blockRegex);
                Matcher matcher = pattern.matcher(url);

                if (matcher.find())
                {
                    if (!TextUtils.isEmpty(this.app.getBlockedNotice()))
                    {
                        String title = getString(R.string.label_sorry);
                        String message = getString(R.string.message_prohibit_sites);
                        showMessageDialog(title, message, true);
                    }
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Ignored while the loading panel is visible; otherwise hides the keyboard and starts the
     * download with the URL and MIME type taken from the intent.
     */
    private void onSaveClick(View view)
    {
        if (this.loadingPanel != null && this.loadingPanel.getVisibility() == View.VISIBLE)
        {
            return;
        }

        hideSoftKeyboard(this.fileNameInput);

        startDownload(this.url, this.mimeType);
    }

    private void resetSelection()
    {
        this.fileNameInput.setSelection(0);
    }

    /**
     * Hides the left button and turns the right one into a Save button that calls onSaveClick.
     */
    private void setupActionBar()
    {
        this.navBar.leftButton.setVisibility(View.INVISIBLE);
        this.navBar.rightButton.setVisibility(View.GONE);

        this.navBar.rightButton.setVisibility(View.VISIBLE);
        this.navBar.titleView.setText(getString(R.string.label_save_as));
        this.navBar.rightButton.setText(getString(R.string.label_save));
        this.navBar.rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NetworkFileSaveActivity.this.onSaveClick(v);
            }

        });
    }

    /**
     * Besides enabling or disabling, recolors the button: the navigation title color when enabled,
     * the grey resource otherwise.
     */
    private void setSaveEnabled(boolean enabled)
    {
        this.navBar.rightButton.setEnabled(enabled);
        this.navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), enabled ? R.color.color_navigation_bar_title : R.color.COLOR_FFc7c7cc, getTheme()));
    }

    /**
     * Picks an icon by substring of the MIME type, and the first match wins:
     * "application/vnd.ms-excel" hits "excel", and "text/plain" reaches the "text" branch. An
     * empty or null type, or one that matches nothing, gets the video thumbnail.
     */
    private void setThumbnail()
    {
        ImageView imageView = (ImageView) findViewById(R.id.iv_thumb);
        if (TextUtils.isEmpty(this.mimeType))
        {
            imageView.setImageResource(R.drawable.img_video_thumbnail);
            return;
        }

        if (this.mimeType.contains("pdf"))
        {
            imageView.setImageResource(R.drawable.ic_file_pdf);
        }
        else if (this.mimeType.contains("audio"))
        {
            imageView.setImageResource(R.drawable.img_audio_thumbnail);
        }
        else if (this.mimeType.contains("msword"))
        {
            imageView.setImageResource(R.drawable.ic_file_doc);
        }
        else if (this.mimeType.contains("wordprocessingml.document"))
        {
            imageView.setImageResource(R.drawable.ic_file_doc);
        }
        else if (this.mimeType.contains("application/rtf"))
        {
            imageView.setImageResource(R.drawable.ic_file_doc);
        }
        else if (this.mimeType.contains("excel"))
        {
            imageView.setImageResource(R.drawable.ic_file_xls);
        }
        else if (this.mimeType.contains("spreadsheetml.sheet"))
        {
            imageView.setImageResource(R.drawable.ic_file_xls);
        }
        else if (this.mimeType.contains("ms-powerpoint"))
        {
            imageView.setImageResource(R.drawable.ic_file_ppt);
        }
        else if (this.mimeType.contains("presentationml.presentation"))
        {
            imageView.setImageResource(R.drawable.ic_file_ppt);
        }
        else if (this.mimeType.contains("text"))
        {
            imageView.setImageResource(R.drawable.ic_file_txt);
        }
        else if (this.mimeType.contains("image"))
        {
            imageView.setImageResource(R.drawable.ic_file_unknown);
        }
        else
        {
            imageView.setImageResource(R.drawable.img_video_thumbnail);
        }
    }

    /**
     * Asks another part of the app, through a broadcast limited to this package, to show a
     * full-screen ad.
     */
    private void showFullScreenAd()
    {
        Intent intent = new Intent("com.security.videovault.show.full.screen.ad");
        intent.setPackage("com.security.videovault");
        sendBroadcast(intent);
    }

    private void startDownload(String url, String mimeType)
    {
        if (isUrlBlocked(url))
        {
            return;
        }

        if (checkDuplicateInQueue(url))
        {
            return;
        }

        // When the "3GDownload" preference is false (it defaults to true), a connection that is
        // mobile data only stops the download with a toast.
        if (!PrefsHelper.getBoolean2(this.context, "MagicalGate", "3GDownload", true))
        {
            if (NetworkHelper.isOnlyMobileConnected(this.context))
            {
                AppUtils.showToastAtOffset(this.context, this.context.getResources().getString(R.string.message_allow_mobile_data), Toast.LENGTH_SHORT);
                return;
            }
        }

        ArrayList<String> listUrlArray = new ArrayList<String>();
        listUrlArray.add(url);
        AppUtils.showToastAtOffset(this.context, getString(R.string.message_starting_download), Toast.LENGTH_SHORT);

        // An empty name falls back to "unknown" before sanitizing. The directory depends on
        // whether a vault is open, and the path is made unique against the database.
        String name = this.fileNameInput.getText().toString();
        if (TextUtils.isEmpty(name))
        {
            name = "unknown";
        }
        name = FileStorage.getInstance(this.context).sanitizeFileName(name);
        String path = FileStorage.getInstance(this.context).getDownloadDirectory(!TextUtils.isEmpty(this.app.getUrlFilter()));
        path = MediaDatabase.getInstance(this.context).makeUniqueTitle(0, path, name);
        // The title holds the whole unique path, not just the name. Status and progress start at
        // 0, and the vault field gets app.getUrlFilter, the same value that chose the directory
        // above.
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.setTitle(path);
        downloadTask.setContentType(mimeType);
        downloadTask.setWebUrl(url);
        downloadTask.setDownloadStatus(0);
        downloadTask.setDownloadProgress(0.0F);
        downloadTask.setErrorMessage("");
        downloadTask.setContentUrls(listUrlArray);
        downloadTask.setDownloadProgress(0L);

        ArrayList<DownloadItem> downloadItemArray = new ArrayList<DownloadItem>();
        // Builds one item per URL with sequences counted from 1; the list holds one URL here, so
        // there is one item with sequence 1.
        for (int i = 0; i < listUrlArray.size(); i++)
        {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.setContentType(mimeType);
            downloadItem.setStatus(0);
            downloadItem.setSequence(i + 1);
            downloadItem.setDownloadProgress(0.0F);
            downloadItem.setDownloadProgress(0L);
            downloadItem.setDestFilePath("");
            downloadItem.setTmpDownloadPath("");
            downloadItem.setSpeed(0.0F);
            downloadItem.setErrorMessage("");
            downloadItem.setFileUrl(listUrlArray.get(i));
            downloadItem.setSubSequentInfo(new ArrayList<>());
            downloadItem.setReferer("");
            downloadItem.setCookie("");

            downloadItemArray.add(downloadItem);
        }

        downloadTask.setItems(downloadItemArray);

        downloadTask.setVault(this.app.getUrlFilter());

        // The task is saved in the database before it is queued, and the badge broadcast follows
        // addTask so NetworkActivity's count includes the new task.
        MediaDatabase.getInstance(this.context).saveDownloadGroup(downloadTask);

        FrameTabActivity.downloadManager.addTask(downloadTask);

        Intent intent = new Intent("com.security.videovault.media.download.setbadge");
        intent.setPackage("com.security.videovault");
        sendBroadcast(intent);

        // Unless ads are removed, the ad broadcast is posted 2 seconds later on the base handler,
        // after this screen has been popped below.
        final boolean proApplied = this.app.isAdRemoved();
        if (!proApplied)
        {
            this.handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    NetworkFileSaveActivity.this.showFullScreenAd();
                }
            }, 2000);
        }

        this.tabGroup.popActivity(null, true);
    }

    /**
     * Treats GO, DONE, NEXT, SEND or SEARCH, or a hardware Enter key-down, as a save request;
     * anything else returns false so the field handles it normally.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        boolean imeActionPressed = actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH;

        if (!imeActionPressed && (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN))
        {
            return false;
        }

        hideSoftKeyboard(view);

        String titleText = this.fileNameInput.getText().toString();
        // An empty name hides the keyboard but starts nothing and returns false; a non-empty name
        // starts the download and consumes the event.
        if (TextUtils.isEmpty(titleText))
        {
            return false;
        }

        startDownload(this.url, this.mimeType);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_file_save);

        initViews();
    }
}
