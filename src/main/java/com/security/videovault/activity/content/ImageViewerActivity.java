/*
 * Shows the items from the shared media store as a swipeable, zoomable full-screen image pager,
 * with a toolbar for deleting the current item and a share popup built from its web URL. onCreate
 * calls initViews, which copies the store's items into a local list, builds the pager adapter and
 * wires the tap, page-change, delete and info listeners. The adapter decodes bitmaps on demand
 * into a cache keyed by pager position. currentIndex, items and bitmapCache are read by the page
 * listener, the delete path and the share path alike, so a deletion must shift cache keys to keep
 * them aligned with list positions. Deletion runs through a dialog whose onError callback starts
 * the actual removal.
 */
package com.security.videovault.activity.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.security.videovault.R;
import com.security.videovault.customize.HackedViewPager;

import app.base.BaseActivity;
import app.callback.ErrorCallback;
import app.data.MediaDatabase;
import app.dialog.ActionListDialog;
import app.dialog.ColorFilterLayerDrawable;
import app.dialog.GridPopupWindow;
import app.dialog.ScalePageTransformer;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.MediaItemStore;

import photo.PhotoViewAttacher;
import photo.ZoomableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.MediaItem;

import compat.ColorCompat;

/**
 * Implements ErrorCallback so the delete dialog, which receives this activity as its callback,
 * reports back through onError.
 */
public class ImageViewerActivity extends BaseActivity implements ErrorCallback {

    /**
     * Position of the page on screen, read by the title, info button, delete and share code
     * through items.get, so it has to stay inside the bounds of items.
     */
    private int currentIndex = 0;
    /**
     * A new list copied from the store, so items.remove in deleteCurrentItem changes only this
     * copy and never the store's own list.
     */
    private ArrayList<MediaItem> items;

    /**
     * Auto-rotation setting captured in onResume and written back in onPause.
     */
    private boolean savedFlag = false;

    private LinearLayout navigationBar;
    private RelativeLayout toolbar;
    private HackedViewPager viewPager;
    private ImageView infoButton;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Decoded bitmaps keyed by pager position, not by item, so every removal from items has to
     * renumber the keys above it.
     */
    private Map<Integer, Bitmap> bitmapCache;

    /**
     * True while the navigation bar and toolbar are visible; flipped by toggleControls and cleared
     * by onHideControls.
     */
    private boolean controlsShown = true;

    /**
     * Anchor view id that showSharePopup looks up when placing the popup.
     */
    private int rootViewId = -1;

    /**
     * Replaced with a new window on each showSharePopup call; dismissSharePopup allows it to be
     * null.
     */
    private GridPopupWindow sharePopup = null;

    private void initViews() {
        rootViewId = R.id.lyt_root;
        fullScreen = true;

        navigationBar = (LinearLayout)findViewById(R.id.navigation_bar);
        toolbar = (RelativeLayout)findViewById(R.id.rlyt_toolbar);

        viewPager = (HackedViewPager)findViewById(R.id.hvp_pager);
        infoButton = (ImageView)findViewById(R.id.iv_info);
        ImageView deleteButton = (ImageView)findViewById(R.id.iv_delete);

        // Tints the delete icon with a pair of lighting filters; the enabled info icon in
        // updateInfoButton uses the same pair.
        deleteButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), R.drawable.btn_delete, getTheme()), new LightingColorFilter(-16777216, -16745729), new LightingColorFilter(-16777216, -16745729)));
        deleteButton.setEnabled(true);
        deleteButton.setOnClickListener(view -> onDeleteClick(view));

        Intent intent = getIntent();
        // Without a launching intent there is no start index, so the activity closes before any
        // code that depends on items runs.
        if (intent == null)
        {
            finish();
            return;
        }

        // A missing "PlayIdx" extra gives the first page.
        currentIndex = intent.getIntExtra("PlayIdx", 0);

        items = new ArrayList<>(MediaItemStore.getInstance().getAllItems());
        // With an empty list, items.get(currentIndex) in updateTitle and updateInfoButton would
        // throw, so the viewer closes instead.
        if (items.size() <= 0)
        {
            finish();
            return;
        }

        bitmapCache = new HashMap<>(items.size());

        // Taps toggle the bars, while onHideControls can only fade them out, so repeated calls
        // leave them hidden and never show them.
        pagerAdapter = new ImagePagerAdapter(this, new PhotoViewAttacher.OnViewTapListener() {

            @Override
            public void onViewTap(View arg0, float arg1, float arg2) {
                toggleControls();
            }

            @Override
            public void onHideControls() {
                if (controlsShown)
                {
                    // The bar fades first and is set to GONE only in onAnimationEnd, so it stays
                    // laid out until the fade has finished.
                    navigationBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            navigationBar.setVisibility(View.GONE);
                        }
                    });

                    toolbar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            toolbar.setVisibility(View.GONE);
                        }
                    });

                    controlsShown = false;
                }
            }
        });

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new ScalePageTransformer());
        // On every page change the index is tracked, the title and info button are refreshed, and
        // new items are announced.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateTitle();
                updateInfoButton();

                // An item with getIsNew() equal to 1 sends a broadcast carrying its hid in the
                // "ContentHid" extra; setPackage limits delivery to the named package.
                if (items.get(currentIndex).getIsNew() == 1) {
                    Intent targetIntent = new Intent("com.security.videovault.refresh.new.flag");
                    targetIntent.setPackage("com.security.videovault");
                    targetIntent.putExtra("ContentHid", items.get(currentIndex).getHid());
                    sendBroadcast(targetIntent);
                }

                viewPager.setCurrentItem(currentIndex);
            }
        });

        // Page 0 is the pager's default, so only a later start page has to be set, and this comes
        // after setAdapter so the pager has pages to move to.
        if (currentIndex > 0)
        {
            viewPager.setCurrentItem(currentIndex);
        }

        // updateTitle and the following lines write to navBar, so they run after setupNavBar.
        setupNavBar();
        updateTitle();

        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);

        navBar.waveContainer.setVisibility(View.VISIBLE);
        navBar.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        navBar.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        infoButton.setOnClickListener(view -> onInfoClick(view));

        // Sets the info button for the start page, since this state is otherwise refreshed only on
        // a page change or a deletion.
        updateInfoButton();
    }

    /**
     * Decodes imagePath scaled to the screen and stores the result under position, recycling any
     * bitmap already there. bPlayIcon is handed on to loadScaledToScreen unchanged. A null or
     * recycled result falls back to the unknown-file resource. Exceptions and OutOfMemoryError are
     * only printed, leaving that position uncached, so instantiateItem then reads null from the
     * cache.
     */
    private void loadBitmap(String imagePath, int position, boolean bPlayIcon)
    {
        if (TextUtils.isEmpty(imagePath)) return;

        if (bitmapCache != null)
        {
            try {
                Bitmap bitmap = ImageUtils.loadScaledToScreen(context, imagePath, bPlayIcon);

                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = ImageUtils.loadMutableResource(context, R.drawable.ic_file_unknown);
                }

                if (bitmapCache.get(position) != null) {
                    Bitmap cachedBitmap = bitmapCache.get(position);
                    if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                        cachedBitmap.recycle();
                    }
                }

                bitmapCache.put(position, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes any open infoDialog and shows an action-list dialog that takes this activity as its
     * callback, so the user's choice arrives in onError.
     */
    private void showDeleteDialog() {
        try {
            if (infoDialog != null)
            {
                infoDialog.dismiss();
                infoDialog = null;
            }

            // Uses the parent activity as the dialog's context when this activity is hosted in
            // one.
            ActionListDialog actionListDialog = new ActionListDialog(getParent() == null ? this : getParent(), R.style.Theme_Dialog, 5, "", this);

            infoDialog = actionListDialog;

            infoDialog.show();
            // After showing, widens the dialog window to the screen width, which is the first
            // element of getScreenSize, and docks it at the bottom centre.
            Window dlgWnd = infoDialog.getWindow();
            WindowManager.LayoutParams lpDlg = dlgWnd.getAttributes();
            lpDlg.width = ImageUtils.getScreenSize(this)[0];
            dlgWnd.setAttributes(lpDlg);
            dlgWnd.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the current item from the database and from items, then renumbers the cache and
     * either closes the viewer or rebuilds the pager.
     */
    private void deleteCurrentItem() {

        MediaItem mediaItem = items.get(currentIndex);

        if (mediaItem == null) return;

        ArrayList<MediaItem> deleteItems = new ArrayList<>();
        deleteItems.add(mediaItem);

        MediaDatabase.getInstance(context).deleteContents(deleteItems);

        items.remove(mediaItem);
        bitmapCache.remove(currentIndex);
        // Moves each cached bitmap after the removed position down one key. Example: 5 items,
        // delete index 1, leaving 4; i runs 2 to 4 and keys 2, 3, 4 become 1, 2, 3. The bound
        // items.size() + 1 equals the old size, so the last old key is included.
        for (int i = currentIndex + 1;i < items.size() + 1; i++)
        {
            if (bitmapCache.containsKey(i))
            {
                Bitmap bmp = bitmapCache.remove(i);
                bitmapCache.put(i - 1, bmp);
            }
        }

        // When the last item is deleted, the viewer leaves through forwardFinish.
        if (items.size() <= 0)
        {
            forwardFinish(false);
        }
        else
        {
            // Deleting the final page steps back one; with 3 items, deleting index 2 leaves 2 and
            // the index becomes 1.
            if (currentIndex >= items.size())
                currentIndex --;

            // Setting the same adapter again makes the pager rebuild its pages from the shortened
            // list and re-read getCount.
            viewPager.setAdapter(pagerAdapter);

            if (currentIndex >= 0)
                viewPager.setCurrentItem(currentIndex);

            updateTitle();
            updateInfoButton();
        }
    }

    private void dismissSharePopup()
    {
        if (sharePopup == null) return;

        if (sharePopup.isShowing())
            sharePopup.dismiss();
    }

    private void onDeleteClick(View v) {
        showDeleteDialog();
    }

    private void onInfoClick(View v) {
        showSharePopup();
    }

    /**
     * Copies the text as plain clip data and shows the copy label as a toast, even when no
     * clipboard service was returned.
     */
    private void copyToClipboard(String txt) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            android.content.ClipData clip = android.content.ClipData.newPlainText("message", txt);
            clipboard.setPrimaryClip(clip);
        }

        Toast.makeText(context, getString(R.string.label_copy), Toast.LENGTH_SHORT).show();
    }

    /**
     * Percent-encodes the text into the query of a share URL and opens it with ACTION_VIEW;
     * startActivity throws ActivityNotFoundException if no app handles that URL.
     */
    private void shareToLine(String addText) {
        String encode = Uri.encode(addText);
        Uri uri = Uri.parse("http://line.naver.jp/R/msg/text/?" + encode);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Sends the text with the app name as subject; the "plain/html" type and the compose_mode
     * extra go as given to whatever app handles ACTION_SEND.
     */
    private void shareByEmail(String addText) {
        String title = getString(R.string.app_name);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, addText);
        intent.setType("plain/html");
        intent.putExtra("compose_mode", true);
        startActivity(intent);
    }

    /**
     * Wraps the text send in a chooser titled with the app name, so the user picks the target app.
     */
    private void shareGeneric(String addText) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_download));
        intent.putExtra(Intent.EXTRA_TEXT, addText);
        intent.setType("text/plain");
        intent.putExtra("compose_mode", true);
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.app_name)));
    }

    /**
     * Looks among the activities that handle a text ACTION_SEND for the first one whose package
     * starts with the given prefix and targets it directly; if there is none, a not-installed
     * toast is shown.
     */
    private void shareToTwitter(String addText) {
        boolean found = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, addText);
        final PackageManager packageManager = (PackageManager)context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                0);

        for (final ResolveInfo app : list) {
            if ((app.activityInfo.packageName)
                    .startsWith("com.twitter.android")) {
                final ActivityInfo activity = app.activityInfo;
                // Setting the component makes the intent explicit; NEW_TASK is added because it is
                // started through the context field rather than directly from this activity.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                final ComponentName name = new ComponentName(
                        activity.applicationInfo.packageName,
                        activity.name);
                intent.setComponent(name);

                found = true;
                break;
            }
        }

        if (found)
            context.startActivity(intent);
        else
            Toast.makeText(context, getString(R.string.message_no_installed_twitter), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the share message from the current page's web URL and a store link, then sends it
     * through the channel chosen by the popup position; position picks only the channel, while the
     * item is always the current page.
     */
    private void shareItem(int position) {

        dismissSharePopup();

        MediaItem mediaItem = items.get(currentIndex);

        if (mediaItem == null) return;

        String addText = mediaItem.getWebUrl();
        String sharedText = "";
        // An empty web URL leaves the message's first placeholder blank; both branches read the
        // "para65" setting with the same fallback link.
        if (TextUtils.isEmpty(addText))
        {
            sharedText = String.format(getString(R.string.message_sns_video_download), "", app.getStringSetting("para65", "https://www.app-maker.example/apps"));
        }
        else
        {
            sharedText = String.format(getString(R.string.message_sns_video_download), addText, app.getStringSetting("para65", "https://www.app-maker.example/apps"));
        }

        // Case numbers follow the label and icon order in showSharePopup, so reordering one means
        // reordering the other.
        switch (position) {
            case 0:
                shareToLine(sharedText);
                break;
            case 1:
                shareToTwitter(sharedText);
                break;
            case 2:
                shareByEmail(sharedText);
                break;
            case 3:
                shareGeneric(sharedText);
                break;
            case 4:
                // Copy takes the raw web URL, not the formatted message.
                copyToClipboard(addText);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    /**
     * Showing sets each bar back to alpha 0 and fades it to 1. setListener(null) clears the hide
     * listener from an earlier fade-out, which ViewPropertyAnimator would otherwise keep and fire
     * at the end of the fade-in, setting the bar GONE again.
     */
    private void toggleControls() {
        if (!controlsShown)
        {
            navigationBar.setVisibility(View.VISIBLE);
            navigationBar.setAlpha(0.0f);
            navigationBar.animate().alpha(1.0f).setDuration(300).setListener(null);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setAlpha(0.0f);
            toolbar.animate().alpha(1.0f).setDuration(300).setListener(null);

            controlsShown = true;
        }
        else
        {
            navigationBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    navigationBar.setVisibility(View.GONE);
                }
            });

            toolbar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    toolbar.setVisibility(View.GONE);
                }
            });

            controlsShown = false;
        }
    }

    /**
     * Enables the share button only when the current item has a non-empty web URL; otherwise it
     * gets a grey tint and is disabled, so the share popup cannot open for that page.
     */
    private void updateInfoButton() {

        MediaItem mediaItem = items.get(currentIndex);

        // 2131230959: info button icon
        if (mediaItem != null && !TextUtils.isEmpty(mediaItem.getWebUrl()))
        {
            infoButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 2131230959, getTheme()), new LightingColorFilter(-16777216, -16745729), new LightingColorFilter(-16777216, -16745729)));
            infoButton.setEnabled(true);
        }
        else
        {
            infoButton.setImageDrawable(new ColorFilterLayerDrawable(ColorCompat.getDrawable(getResources(), 2131230959, getTheme()), new LightingColorFilter(-16777216, -8355712), new LightingColorFilter(-16777216, -8355712)));
            infoButton.setEnabled(false);
        }
    }

    /**
     * Builds a title such as "Beach (3 / 10)" for the third of ten pages. The page number comes
     * from the pager's current item plus one, and the total comes from the adapter count.
     */
    private void updateTitle() {
        String text = String.format("%s (%d / %d)", items.get(currentIndex).getTitle(), viewPager.getCurrentItem() + 1, viewPager.getAdapter().getCount());
        navBar.titleView.setText(text);
    }

    /**
     * Builds a five-cell grid popup whose labels and icons line up with shareItem's cases 0 to 4,
     * preselects the first cell and shows it at the bottom of the root view.
     */
    private void showSharePopup() {
        GridPopupWindow.GridIconAdapter adapter = new GridPopupWindow.GridIconAdapter(this, new String[] {
                getString(R.string.label_line),
                getString(R.string.label_twitter),
                getString(R.string.label_mail),
                getString(R.string.label_share),
                getString(R.string.label_copy)
        }, new int[] { R.drawable.btn_line_icon,
                R.drawable.btn_twitter_icon,
                R.drawable.btn_mail_icon,
                R.drawable.btn_share_icon,
                R.drawable.btn_copy_icon
        }, -16777216);

        sharePopup = new GridPopupWindow(context, new SharePopupItemClickListener(), adapter, 1427256406, -1);
        sharePopup.update();
        sharePopup.selectItem(0);

        if (sharePopup == null) return;

        if (!sharePopup.isShowing())
        {
            View rootView = findViewById(rootViewId);
            if (rootView != null)
                sharePopup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Dialog callback: the dialog is dismissed for every code, and only code 0 goes on to delete
     * the current item.
     */
    @Override
    public void onError(int nError, String msg) {

        dismissInfoDialog();

        if (nError == 0)
            deleteCurrentItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        initViews();
    }

    /**
     * Restores auto-rotation to the value saved in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        AppUtils.setAutoRotation(context, savedFlag);

    }

    /**
     * Saves the current auto-rotation setting and turns rotation on if it was off, then hides the
     * tab bar while the viewer is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        savedFlag = AppUtils.isAutoRotationEnabled(context);
        if (!savedFlag) {
            AppUtils.setAutoRotation(context, true);
        }

        setTabBarVisible(false);
    }

    /**
     * Builds one zoomable view per position from the outer items and bitmapCache. getCount reads
     * items.size(), so deletions reach the pager when the adapter is set again.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private final Context context;
        private final PhotoViewAttacher.OnViewTapListener tapListener;

        ImagePagerAdapter(Context context, PhotoViewAttacher.OnViewTapListener listener) {
            this.context = context;
            this.tapListener = listener;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Picks the image source in order: the media URI first, then the first sub-file path if
         * that file exists, else a placeholder. Cached bitmaps are reused, and a missing cache
         * entry triggers loadBitmap. The play-icon flag is true only for the media URI source.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomableImageView photoView = new ZoomableImageView(context);
            photoView.setOnViewTapListener(tapListener);

            if (!TextUtils.isEmpty(items.get(position).getMediaUri()))
            {
                if (!bitmapCache.containsKey(position))
                    loadBitmap(items.get(position).getMediaUri(), position, true);

                photoView.setImageBitmap(bitmapCache.get(position));
            }
            else if (new File(items.get(position).getSubFilePaths().get(0)).exists())
            {
                if (!bitmapCache.containsKey(position))
                    loadBitmap(items.get(position).getSubFilePaths().get(0), position, false);

                photoView.setImageBitmap(bitmapCache.get(position));
            }
            else
            {
                photoView.setImageResource(R.drawable.unknown_photo);
            }

            container.addView(photoView);

            return photoView;
        }

        /**
         * instantiateItem returns the view itself as the page key, so a key matches when it equals
         * the view.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }
    }

    /**
     * Marks the tapped cell as selected, then runs shareItem, which dismisses the popup before
     * sharing.
     */
    private class SharePopupItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                long arg3) {

            sharePopup.selectItem(position);

            shareItem(position);
        }

    }
}
