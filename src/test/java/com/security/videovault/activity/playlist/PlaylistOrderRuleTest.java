/*
 * Pins down the rules a playlist's stored order follows. setUp makes four files in the download
 * root, two of them titled with "Beach". Each test builds one playlist of them in a chosen order
 * and opens its detail screen through open(). It then removes, drags or reopens, comparing the
 * titles shown with the hid order stored in the database. Searching for "Beach" lists only the two
 * Beach files, so list positions and stored positions differ.
 */
package com.security.videovault.activity.playlist;

import static com.security.videovault.RunningApp.idle;
import static com.security.videovault.activity.playlist.PlaylistTab.hids;
import static com.security.videovault.activity.playlist.PlaylistTab.press;
import static com.security.videovault.activity.playlist.PlaylistTab.tapItem;
import static com.security.videovault.activity.playlist.PlaylistTab.titles;
import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.RunningApp;

import java.util.Arrays;

import model.MediaItem;
import model.Playlist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules a playlist's order rests on: rows listed under a search stand for their own entries
 * of the whole stored list, and the stored order is the one the playlist opens with.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOrderRuleTest extends RunningApp {

    private PlaylistTab tab;
    private MediaItem hill;
    private MediaItem day;
    private MediaItem sea;
    private MediaItem night;

    @Before
    public void setUp() throws Exception {
        // A new PlaylistTab resets the app, so the files below are made in a fresh database.
        tab = new PlaylistTab();
        hill = tab.file("Hill", tab.root(), "hill.mp4", "");
        day = tab.file("Beach day", tab.root(), "day.mp4", "");
        sea = tab.file("Sea", tab.root(), "sea.mp4", "");
        night = tab.file("Beach night", tab.root(), "night.mp4", "");
    }

    @Test
    public void removingUnderASearchRemovesTheListedEntry() {
        // Stored order hill, day, sea, night; the search lists [Beach day, Beach night], which sit
        // at stored positions 1 and 3.
        Playlist mix = tab.playlist("Mix", "", hill, day, sea, night);
        PlaylistDetailActivity detail = open(tab.open());
        search(detail, "Beach");

        press(detail, R.id.tv_edit);
        tapItem(detail, 1); // Beach night, listed second
        // Removing listed row 1 must remove stored entry 3 (night), not stored entry 1 (day).
        press(detail, R.id.tv_delete);

        assertEquals(Arrays.asList("Beach day"), titles(detail));
        assertEquals(hids(hill, day, sea), tab.storedHids(mix));
    }

    @Test
    public void draggingUnderASearchMovesTheEntryAndKeepsTheUnlistedOnes() {
        // Stored order day, hill, night, sea; the search lists day (stored 0) and night (stored
        // 2).
        Playlist mix = tab.playlist("Mix", "", day, hill, night, sea);
        PlaylistDetailActivity detail = open(tab.open());
        search(detail, "Beach");

        PlaylistTab.drag(detail, 1, 0);

        assertEquals(Arrays.asList("Beach night", "Beach day"), titles(detail));
        // Night takes the place of the listed entry it was dropped on, ahead of day, while hill
        // and sea keep their order behind: night, day, hill, sea.
        assertEquals(hids(night, day, hill, sea), tab.storedHids(mix));
    }

    @Test
    public void aPlaylistOpensAgainInTheOrderItWasLeftIn() {
        tab.playlist("Mix", "", hill, day, sea, night);
        PlaylistActivity list = tab.open();
        PlaylistDetailActivity detail = open(list);

        // hill, day, sea, night with night moved to the top gives night, hill, day, sea.
        PlaylistTab.drag(detail, 3, 0);
        // Then hill moves from 1 to 2: night, day, hill, sea.
        PlaylistTab.drag(detail, 1, 2);
        // Back leaves the detail screen; the order must have been stored by then, because
        // reopening reads it afresh.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();

        assertEquals(Arrays.asList("Beach night", "Beach day", "Hill", "Sea"), titles(open(list)));
    }

    @Test
    public void removingOtherRowsKeepsThePlayingRowMarked() throws Exception {
        // An image among the videos, so the playlist's rows and its play queue differ.
        MediaItem photo = tab.file("Photo", tab.root(), "photo.jpg", "");
        tab.playlist("Mix", "", hill, photo, day, sea);
        PlaylistDetailActivity detail = open(tab.open());
        // Row 3 is Sea; without the photo, Sea is the third of the media hill, day, sea.
        tapItem(detail, 3); // plays Sea, the third of the playlist's media

        press(detail, R.id.tv_edit);
        tapItem(detail, 1); // Photo, which is not in the play queue
        press(detail, R.id.tv_delete);

        assertEquals(Arrays.asList("Hill", "Beach day", "Sea"), titles(detail));
        // row binds a fresh view for position 2, so its colour shows the adapter's current idea of
        // the playing row.
        TextView sea = PlaylistTab.row(detail, 2).findViewById(R.id.tv_title);
        // After the photo's row is gone, Sea has moved from row 3 to row 2 and must still be
        // marked as playing.
        assertEquals(detail.getResources().getColor(R.color.color_content_selected, null), sea.getCurrentTextColor());
    }

    private PlaylistDetailActivity open(PlaylistActivity screen) {
        ListView list = PlaylistTab.list(screen);
        // Waits for exactly one playlist row; each test here makes one, so row 0 is that playlist.
        PlaylistTab.names(screen, 1);
        list.performItemClick(null, 0, 0);
        idle();
        return (PlaylistDetailActivity) tab.screen();
    }

    private static void search(PlaylistDetailActivity detail, String text) {
        ((EditText) detail.findViewById(R.id.et_search)).setText(text);
        idle();
    }
}
