/*
 * Lets the user type or pick a network stream URL and play it. Typed text or a tapped history
 * entry goes through normalizeUrl, which adds a missing scheme, rejects text that has a space or
 * no dot (unless it contains "about:"), and writes the result back into the field. Only the play
 * button goes on to playUrl, which stops background playback, records the visit in MediaDatabase
 * and opens VideoStreamActivity. refreshHistoryList rebuilds the history after every change and on
 * each resume. HistoryAdapter reads the activity's historyItems field directly, so that field must
 * be replaced before the adapter is notified.
 */
package com.security.videovault.activity.network;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseActivity;
import app.callback.ConfirmCallback;
import app.data.MediaDatabase;
import app.media2.ImageUtils;
import app.media2.NetworkHelper;

import com.security.videovault.R;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.customize.StackOverflowExceptionTextView;

import java.util.ArrayList;
import java.util.List;

import model.Bookmark;

public class NetworkStreamUrlActivity extends BaseActivity {

    /**
     * Shows historyItems as rows, each with a URL and a delete icon that removes that URL from the
     * database and reloads the list.
     */
    private class HistoryAdapter extends BaseAdapter {

        /**
         * Caches a row's child views in the row's tag, so a recycled row skips findViewById and
         * bitmap loading.
         */
        private class HistoryViewHolder {
            RecycleExceptionImageView icon;
            StackOverflowExceptionTextView urlText;
            RecycleExceptionImageView deleteButton;
        }

        private final LayoutInflater inflater;

        public HistoryAdapter() {
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Deletion goes by URL through removeUrl, which also reloads historyItems and the list.
         */
        private void removeHistoryItem(Bookmark bookmark, View view) {
            removeUrl(bookmark.getUrl());
        }

        @Override
        public int getCount() {
            return historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            HistoryViewHolder viewHolder;
            // Only a newly inflated row loads the two icon bitmaps and builds a holder; a recycled
            // row keeps those from its first use.
            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_stream_url_history_item, parent, false);
                
                viewHolder = new HistoryViewHolder();
                viewHolder.icon = (RecycleExceptionImageView) view.findViewById(R.id.iv_stream_url_icon);
                viewHolder.icon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.itemicon_video_white));
                viewHolder.urlText = (StackOverflowExceptionTextView) view.findViewById(R.id.tv_url);
                viewHolder.deleteButton = (RecycleExceptionImageView) view.findViewById(R.id.iv_stream_url_history_delete);
                viewHolder.deleteButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.playback_delete));

                view.setTag(viewHolder);
            } 
            else {
                view = convertView;
                viewHolder = (HistoryViewHolder) view.getTag();
            }

            // A reused view that carries no holder tag is returned as it is.
            if (viewHolder == null) {
                return view;
            }

            Bookmark item = null;
            // The bounds check stops a stale position from throwing, for example after the history
            // shrank.
            if (historyItems != null && (position >= 0 && position < historyItems.size())) {
                item = historyItems.get(position);
            }

            if (item == null) {
                return view;
            }

            // The delete listener is bound again on every call because a recycled row may now show
            // a different entry; clickedItem is the effectively final copy the lambda needs.
            Bookmark clickedItem = item;
            viewHolder.deleteButton.setOnClickListener(v -> removeHistoryItem(clickedItem, v));
            viewHolder.urlText.setText(item.getUrl());
            return view;
        }
    }

    private EditText urlInput = null;
    private RelativeLayout controlLayout;
    private ListView historyList = null;
    private TextView playButton = null;
    /**
     * refreshHistoryList replaces this whole list, and the adapter reads this field rather than a
     * copy.
     */
    private List<Bookmark> historyItems = new ArrayList<>();
    /**
     * Created lazily, the first time the history is non-empty.
     */
    private HistoryAdapter historyAdapter = null;

    private void initViews() {
        urlInput = findViewById(R.id.et_url);
        // The watcher calls setPlayEnabled, which needs playButton; playButton is only assigned
        // further down, so nothing may put text into urlInput before then.
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // Play is enabled whenever the field is non-empty. The URL itself is only checked
                // when it is played.
                setPlayEnabled(text.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                setPlayEnabled(s.toString().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }
        });
        // An editor action only normalizes the text in place; it does not start playback.
        urlInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        historyList = (ListView) findViewById(R.id.lv_history);
        controlLayout = (RelativeLayout) findViewById(R.id.rlyt_control);
        
        historyList.setOnItemClickListener((parent, view, position, id) -> onHistoryItemClick(parent, view, position, id));

        TextView deleteButton = (TextView) findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));
        playButton = (TextView) findViewById(R.id.tv_play);
        playButton.setOnClickListener(v -> onPlayClick(v));

        navBar.rightButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
        navBar.titleView.setText(getString(R.string.label_network_menu_url));

        // Play stays disabled until the watcher sees some text.
        setPlayEnabled(false);
        // After 200 ms, simulateTouch sends a synthetic tap to urlInput, once the rest of this
        // setup has run.
        new Handler().postDelayed(() -> simulateTouch(), 200);
        // onResume refreshes the list again, so on first display the history is loaded twice.
        refreshHistoryList();

        View view = findViewById(R.id.lyt_root);
        attachTouchHiding(view);

    }

    private void removeUrl(String url) {
        MediaDatabase database = MediaDatabase.getInstance(context);
        database.deleteStreamUrl(url);
        refreshHistoryList();
    }

    void refreshHistoryList() {
        // clear empties the old list before the field is pointed at the freshly loaded one.
        historyItems.clear();
        MediaDatabase database = MediaDatabase.getInstance(this);
        historyItems = database.getStreamHistory();
        // A null or empty history hides both the list and controlLayout.
        if (historyItems != null && historyItems.size() > 0) {
            historyList.setVisibility(View.VISIBLE);
            controlLayout.setVisibility(View.VISIBLE);
            if (historyAdapter == null) {
                historyAdapter = new HistoryAdapter();
                historyList.setAdapter(historyAdapter);
            } 
            else {
                // The adapter already sees the new list through the field, so notifying it is
                // enough.
                historyAdapter.notifyDataSetChanged();
            }
        } else {
            historyList.setVisibility(View.GONE);
            controlLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes a URL recorded by playUrl appear when the user comes
        // back from the stream screen.
        refreshHistoryList();
    }

    private String normalizeUrl(String url) {
        String strUrl = url.trim();

        if (strUrl.startsWith("www.")) 
        {
            strUrl = "http://" + strUrl;
        } 
        else if (strUrl.startsWith("ftp.")) 
        {
            strUrl = "ftp://" + strUrl;
        }

        // At this point hasSpace only means the text has no dot. Below it is widened to cover a
        // real space and cleared for "about:" text.
        boolean hasSpace = !strUrl.contains(".");
        boolean isDigitsOnly = TextUtils.isDigitsOnly(strUrl.replace(".", ""));

        // Check if it is an IP address
        boolean isIPaddress = isDigitsOnly && ((strUrl.replace(".", "").length() >= 4) && strUrl.contains("."));

        boolean isAbout = strUrl.contains("about:");
         
        // Despite the name, this is true when the text lacks all four accepted schemes, meaning it
        // still needs one.
        boolean hasProtocol = !(strUrl.startsWith("ftp://") || strUrl.startsWith("http://") || strUrl.startsWith("file://")
                || strUrl.startsWith("https://"));

        hasProtocol = hasProtocol && !isIPaddress;

        hasSpace = (strUrl.contains(" ") || hasSpace) && !isAbout;

        if (isIPaddress && (!strUrl.startsWith("http://") || !strUrl.startsWith("https://"))) {
            strUrl = "http://" + strUrl;
        }
        
        if (hasSpace) {
            showMessageDialog(getString(R.string.label_notification), getString(R.string.message_download_url_invalid), false);
            return "";
        }

        if (hasProtocol) {
            strUrl = "http://" + strUrl;
        }

        // The final check runs on the text with its scheme in place.
        if(NetworkHelper.isInvalidUrl(strUrl))
        {
            showMessageDialog(getString(R.string.label_notification), getString(R.string.message_download_url_invalid), false);
            return "";            
        }

        // Writing the text back fires the watcher; since the text is non-empty, play stays
        // enabled.
        urlInput.setText(strUrl);
        return strUrl;
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Any of these IME actions, or an Enter key-down, counts as submit; returning true
        // consumes the event.
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            hideSoftKeyboard(textView);

            String strUrl = urlInput.getText().toString();

            // The return value is dropped; the field now holds the normalized URL, ready for the
            // play button.
            normalizeUrl(strUrl);

            return true;

        }
        return false;
    }

    private void onHistoryItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position < historyItems.size()) {
            Bookmark item = historyItems.get(position);
            String strUrl = item.getUrl();
            // The stored URL is put into the field for review, not played directly.
            normalizeUrl(strUrl);
        }
    }

    private void onDeleteClick(View view) {
        // Only confirming in the alert clears the history, through DeleteConfirmListener.
        showSimpleAlert(getString(R.string.label_notification),
                        getString(R.string.message_really_delete_all_history),
                        new DeleteConfirmListener(this));
    }

    private void onPlayClick(View view) {
        hideSoftKeyboard(urlInput);
        playUrl(urlInput.getText().toString());
    }

    private void simulateTouch() {
        // A down and then an up event at (0,0), using the current uptime; each event is recycled
        // once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
        urlInput.dispatchTouchEvent(event);
        event.recycle();
        event = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        urlInput.dispatchTouchEvent(event);
        event.recycle();
    }

    private void setPlayEnabled(boolean Play) {
        playButton.setEnabled(Play);
    }

    private void playUrl(String sUrl) {
        String strUrl = normalizeUrl(sUrl);

        // An empty result means normalizeUrl has already shown its dialog.
        if (TextUtils.isEmpty(strUrl)) {
            return;
        }

        // stop any background playback
        Intent stopBackgroundPlayIntent = new Intent("com.security.videovault.background.play.finished");
        // Setting the package limits this broadcast to receivers in this app.
        stopBackgroundPlayIntent.setPackage("com.security.videovault");
        sendBroadcast(stopBackgroundPlayIntent);

        MediaDatabase db = MediaDatabase.getInstance(context);
        // The visit is recorded before the launch, so the onResume refresh lists it when the user
        // returns.
        db.recordStreamVisit(strUrl);

        //play the url
        Intent intent = new Intent(this, VideoStreamActivity.class);
        intent.putExtra("StreamUrl", strUrl);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_stream_url);

        initViews();
    }

    /**
     * Confirmation target for delete-all: clears every stored stream URL, then reloads the list so
     * the list and controls hide.
     */
    class DeleteConfirmListener implements ConfirmCallback {

        final NetworkStreamUrlActivity activity;

        DeleteConfirmListener(NetworkStreamUrlActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onConfirm() {
            MediaDatabase db = MediaDatabase.getInstance(activity.context);
            db.clearStreamHistory();
            activity.refreshHistoryList();
        }

        @Override
        public void onCancel() {

        }
    }
}
