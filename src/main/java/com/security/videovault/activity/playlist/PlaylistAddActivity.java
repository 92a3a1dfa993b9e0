/*
 * Lets the user name a new playlist and create it. A text watcher shows the navigation bar's done
 * button only while the name field holds text. Either that button or a keyboard editor action
 * leads to submitPlaylist. That method saves a Playlist tied to the current URL filter as its
 * vault, calls forwardFinish, then forwards a result carrying the playlist. The result code
 * depends on whether that vault's download directory already has contents. A delayed synthetic tap
 * on the name field runs after setup.
 */
package com.security.videovault.activity.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.security.videovault.R;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.data.MediaDatabase;
import app.media2.FileStorage;
import model.MediaItem;
import model.Playlist;

public class PlaylistAddActivity extends BaseActivity {

    private EditText playlistEditText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_add);
        setupViews();
    }

    private void setupViews() {

        // Both text callbacks recompute the done button from the current length, so the button
        // hides again as soon as the field is emptied.
        playlistEditText = findViewById(R.id.et_playlist);
        playlistEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                setDoneVisible(value.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
                setDoneVisible(s.toString().length() > 0);
            }
        });

        playlistEditText.setOnEditorActionListener(this::onEditorAction);

        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.VISIBLE);
        navBar.titleView.setText(getString(R.string.label_add_playlist));
        navBar.rightButton.setText(getString(R.string.label_done));
        navBar.rightButton.setOnClickListener(this::onDoneClick);

        // Starts hidden; the watcher shows it once a character is typed.
        setDoneVisible(false);

        // Tap the name field once the layout is ready so it takes focus
        new Handler().postDelayed(this::simulateTap, 200);

        attachTouchHiding(findViewById(R.id.lyt_root));
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Any of these IME actions counts as submit, as does a raw Enter key-down, whose event is
        // non-null only when a key event is delivered. Returning true consumes the action;
        // anything else returns false so default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            hideSoftKeyboard(v);
            submitPlaylist();
            return true;
        }

        return false;
    }

    private void onDoneClick(View v) {
        hideSoftKeyboard(playlistEditText);
        submitPlaylist();
    }

    private void submitPlaylist() {
        String playlistName = playlistEditText.getText().toString();
        // Empty names return without saving anything. The done button is hidden in that state, but
        // a keyboard action can still reach here.
        if (TextUtils.isEmpty(playlistName))
            return;

        hideSoftKeyboard(playlistEditText);
        // The later queryContents call reads getId() from this same object after savePlaylist, and
        // the vault comes from app.getUrlFilter().
        Playlist mPlaylist = new Playlist("", 0, 0, playlistName, "", 0, new ArrayList<String>(), app.getUrlFilter(), 0);
        MediaDatabase.getInstance(context).savePlaylist(mPlaylist);

        forwardFinish(false);

        // The query uses an empty first argument, sort 0, the new playlist's vault, and a download
        // directory picked by whether that vault is non-empty. Both branches attach the same
        // "PlaylistInfo" extra, so only the result code (28722 for no items, 28723 otherwise)
        // tells the receiver whether contents exist.
        ArrayList<MediaItem> mediaItems = MediaDatabase.getInstance(context).queryContents("", 0, mPlaylist.getVault(), FileStorage.getInstance(context).getDownloadDirectory(!TextUtils.isEmpty(mPlaylist.getVault())));
        if (mediaItems.size() <= 0) {
            Intent intent = new Intent();
            intent.putExtra("PlaylistInfo", mPlaylist);
            forwardActivityResult(28722, intent, true);
        } else {
            Intent intent = new Intent();
            intent.putExtra("PlaylistInfo", mPlaylist);
            forwardActivityResult(28723, intent, true);
        }
    }

    private void simulateTap() {

        // Down and up share one timestamp and the point (0,0) in the field's own coordinates, so
        // the pair reaches the EditText as a single tap.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0);

        playlistEditText.dispatchTouchEvent(down);
        playlistEditText.dispatchTouchEvent(up);
    }

    private void setDoneVisible(boolean visible) {

        // GONE rather than INVISIBLE, so the hidden button takes no space in the bar.
        if (visible)
            navBar.rightButton.setVisibility(View.VISIBLE);
        else
            navBar.rightButton.setVisibility(View.GONE);
    }
}
