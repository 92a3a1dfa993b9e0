/*
 * Supplies the rows of a URL or search box's drop-down: matches from stored entries, recent
 * history and, when enabled and not in compact mode, up to five web suggestions fetched in the
 * background. SuggestionFilter matches the typed text into bookmarkMatches and historyMatches and
 * starts a SuggestionTask whose result later replaces webSuggestions. Both paths end in
 * buildSuggestionList, which caps each group and rewrites items. getView then draws each row,
 * telling headers from entries by a one- or two-character negative category id in the favicon
 * path, and choosing an entry's icon by the header above it.
 */
package browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.security.videovault.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import compat.ColorCompat;
import app.data.MediaDatabase;
import model.Bookmark;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchSuggestionAdapter extends BaseAdapter implements Filterable {

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById. One layout
     * holds both the header part and the entry part, and getView shows one and hides the other.
     */
    private static class ViewHolder {
        LinearLayout historyLayout;
        LinearLayout categoryLayout;
        TextView titleText;
        TextView urlText;
        TextView categoryText;
        ImageView suggestionIcon;

        private ViewHolder() {
        }
    }

    /**
     * Fetches web suggestions off the UI thread. doInBackground returns a list, never null, and
     * onPostExecute installs it on the UI thread.
     */
    private class SuggestionTask extends AsyncTask<String, Void, List<Bookmark>> {
        private SuggestionTask() {
        }

        @Override
        protected List<Bookmark> doInBackground(String... queries) {
            // With no active connected network the lookup is skipped, and the empty list then
            // replaces any earlier web suggestions.
            if (!isNetworkConnected(context)) {
                return new ArrayList();
            }
            List<Bookmark> suggestions = new ArrayList();
            InputStream inputStream = null;
            int counter = 0;
            String query = queries[0];
            try {
                // If encoding fails, the raw lowercased text is sent unchanged.
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // The host and the hl language code both come from string resources, and the
                // response is read below as UTF-8 XML.
                inputStream = new URL(context.getString(R.string.label_default_url) + "/complete/search?q=" + query + "&output=toolbar&hl=" + context.getString(R.string.label_country_code)).openStream();
                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                xmlPullParser.setInput(inputStream, "utf-8");
                // Event 1 is XmlPullParser.END_DOCUMENT and 2 is START_TAG, so the loop inspects
                // every start tag until the document ends.
                for (int eventType = xmlPullParser.getEventType(); eventType != 1; eventType = xmlPullParser.next()) {
                    if (eventType == 2) {
                        if ("suggestion".equals(xmlPullParser.getName())) {
                            String attributeValue = xmlPullParser.getAttributeValue(null, "data");
                            // The data attribute of each suggestion element becomes a row whose
                            // display text is the localized suggestion label followed by the
                            // quoted term.
                            suggestions.add(new Bookmark("", "", "", attributeValue, 2, context.getString(R.string.suggestion) + " \"" + attributeValue + "\"", 1, ""));
                            counter = counter + 1;
                            // At most five suggestions are kept. The break ends the parse early,
                            // and the finally block still closes the stream.
                            if (counter >= 5) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Network and parse failures keep whatever was collected so far
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e3) {
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
            }
            return suggestions;
        }

        @Override
        protected void onPostExecute(List<Bookmark> list) {
            // Runs on the UI thread, so replacing webSuggestions and rebuilding items happens in
            // order with getView calls.
            synchronized (items) {
                webSuggestions = list;
                items = buildSuggestionList();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Matches typed text against stored entries and recent history. The web lookup runs separately
     * and is merged only when it returns.
     */
    public class SuggestionFilter extends Filter {

        @Override
        public CharSequence convertResultToString(Object obj) {
            // The text put back into the input when a row is chosen is that row's URL.
            return ((Bookmark) obj).getUrl();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // A null constraint returns empty results and leaves the shared match lists as they
            // were.
            if (charSequence == null) {
                return filterResults;
            }
            // Lowercased with the default locale. Titles are lowercased the same way before the
            // startsWith test, but URLs are searched as stored.
            String lowerCase = charSequence.toString().toLowerCase(Locale.getDefault());
            if (googleEnabled && !compactMode) {
                // A web lookup starts on every filtering pass and finishes later; its result
                // reaches the list only through onPostExecute.
                new SuggestionTask().execute(new String[]{lowerCase});
            }
            ArrayList rows = new ArrayList();
            // Filled on the filter's worker thread and replaced once complete. publishResults then
            // builds the visible rows from these fields.
            List<Bookmark> newBookmarkMatches = new ArrayList<>();
            if (storedItems.size() > 0) {
                rows.add(new Bookmark(String.valueOf(-1)));
            }
            int count = 0;
            // Stops after five matches. A title starting with the text or a URL containing it
            // qualifies; for "ne", a title "News" matches, and so does a URL "a.com/net".
            for (int i = 0; i < storedItems.size() && count < 5; i++) {
                if (storedItems.get(i).getTitle().toLowerCase(Locale.getDefault()).startsWith(lowerCase)) {
                    rows.add(storedItems.get(i));
                    newBookmarkMatches.add(storedItems.get(i));
                    count++;
                } else if (storedItems.get(i).getUrl().contains(lowerCase)) {
                    rows.add(storedItems.get(i));
                    newBookmarkMatches.add(storedItems.get(i));
                    count++;
                }
            }
            bookmarkMatches = newBookmarkMatches;
            // History is searched with the text as typed, not lowercased, and the result replaces
            // historyMatches outright.
            historyMatches = MediaDatabase.getInstance(context).searchRecentHistory(charSequence.toString());
            if (historyMatches.size() > 0) {
                rows.add(new Bookmark(String.valueOf(-2)));
            }
            for (int count2 = 0; count2 < historyMatches.size() && count2 < 5; count2++) {
                rows.add(historyMatches.get(count2));
            }
            if (webSuggestions.size() > 0) {
                rows.add(new Bookmark(String.valueOf(-3)));
            }
            for (int count3 = 0; count3 < webSuggestions.size() && count3 < 5; count3++) {
                rows.add(webSuggestions.get(count3));
            }
            filterResults.count = rows.size();
            filterResults.values = rows;
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Rebuilds from bookmarkMatches, historyMatches and webSuggestions rather than from
            // filterResults, so the per-group caps of buildSuggestionList apply.
            synchronized (items) {
                items = buildSuggestionList();
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Rows currently shown, headers included. getCount, getItem and getView all read it.
     */
    private List<Bookmark> items;
    private final Context context;
    private boolean googleEnabled;
    private List<Bookmark> historyMatches;
    private List<Bookmark> bookmarkMatches;
    /**
     * Loaded once in the constructor from getAllHistory(true). Filtering matches against this list
     * and fills bookmarkMatches from it.
     */
    private final List<Bookmark> storedItems;
    private final Bitmap defaultIcon;
    private final boolean compactMode;
    private List<Bookmark> webSuggestions;
    private int lastCategory = 0;

    SearchSuggestionAdapter(Context context, boolean compactMode) {
        this.context = context;
        items = new ArrayList<>();
        historyMatches = new ArrayList<>();
        bookmarkMatches = new ArrayList<>();
        webSuggestions = new ArrayList<>();
        storedItems = MediaDatabase.getInstance(context).getAllHistory(true);
        // Web suggestions are on when the preference is absent.
        googleEnabled = PrefsHelper.getBoolean2(context, "MagicalGate", "GoogleSearchSuggestions", true);
        this.compactMode = compactMode;
        // Fallback icon passed to the favicon loader for entries in the bookmark group that have
        // no stored icon path.
        defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_browser_bookmark);
    }


    /**
     * True only when an active network exists and reports connected. A missing ConnectivityManager
     * counts as offline.
     */
    private boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnected();
    }

    private NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    // Shares the visible rows between bookmarks, history and web suggestions,
    // each group preceded by a header row with a negative category id.
    private List<Bookmark> buildSuggestionList() {
        // The base caps are 2 bookmarks, 1 history and 2 web rows when web suggestions are on, or
        // 3 bookmarks and 2 history otherwise. Each cap grows when the other groups are short.
        int webLimit = 2;
        int bookmarkLimit;
        int historyLimit;
        int webCount = this.webSuggestions != null ? this.webSuggestions.size() : 0;
        int historyCount = this.historyMatches != null ? this.historyMatches.size() : 0;
        int bookmarkCount = this.bookmarkMatches != null ? this.bookmarkMatches.size() : 0;
        if (this.googleEnabled && !this.compactMode) {
            bookmarkLimit = 2;
            historyLimit = 1;
        } else {
            bookmarkLimit = 3;
            historyLimit = 2;
        }
        // With one bookmark and no history, the web cap becomes 5 - 1 = 4. With three history and
        // one bookmark it becomes 2 + (2 - 1) = 3. With two or more bookmarks but no history, it
        // is 3.
        if (historyCount + bookmarkCount < 3) {
            webLimit = 5 - (historyCount + bookmarkCount);
        } else if (bookmarkCount < 2) {
            webLimit = 2 + (2 - bookmarkCount);
        } else if (historyCount < 1) {
            webLimit = 3;
        }
        // With no web results and two bookmarks, the history cap rises to 5 - 2 = 3. Likewise, no
        // web results and one history raise the bookmark cap to 5 - 1 = 4.
        if (webCount + bookmarkCount < 4) {
            historyLimit = 5 - (webCount + bookmarkCount);
        }
        if (webCount + historyCount < 3) {
            bookmarkLimit = 5 - (webCount + historyCount);
        }
        List<Bookmark> rows = new ArrayList<>();
        try {
            // Every cap is at least one, so each header added here is followed by at least one
            // entry.
            if (bookmarkCount > 0) {
                rows.add(new Bookmark(String.valueOf(-1)));
            }
            int bookmarkIndex = 0;
            while (bookmarkIndex < bookmarkCount && bookmarkIndex < bookmarkLimit) {
                rows.add(this.bookmarkMatches.get(bookmarkIndex));
                bookmarkIndex++;
            }
            if (historyCount > 0) {
                rows.add(new Bookmark(String.valueOf(-2)));
            }
            int historyIndex = 0;
            while (historyIndex < historyCount && historyIndex < historyLimit) {
                rows.add(this.historyMatches.get(historyIndex));
                historyIndex++;
            }
            if (webCount > 0) {
                rows.add(new Bookmark(String.valueOf(-3)));
            }
            int webIndex = 0;
            while (webIndex < webCount && webIndex < webLimit) {
                rows.add(this.webSuggestions.get(webIndex));
                webIndex++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * Walks upward from the row above position to the nearest header and returns its negative id,
     * or 0 if none exists. For rows [bookmark header, entry, entry, history header, entry],
     * position 4 gives -2.
     */
    private int headerCategoryFor(int position) {
        for (int i = position - 1; i >= 0; i--) {
            String path = this.items.get(i).getFaviconPath();
            // Only paths of one or two characters are parsed as category ids. Longer paths are
            // favicon locations and are skipped.
            if (!TextUtils.isEmpty(path) && path.length() <= 2 && Integer.parseInt(path) < 0) {
                return Integer.parseInt(path);
            }
        }
        return 0;
    }

    /**
     * Re-reads the preference. Turning it off empties webSuggestions so the next rebuild shows no
     * web group; turning it on waits for the next filter pass to fetch any.
     */
    void refreshSettings() {
        this.googleEnabled = PrefsHelper.getBoolean2(this.context, "MagicalGate", "GoogleSearchSuggestions", true);
        if (!this.googleEnabled && this.webSuggestions != null) {
            this.webSuggestions.clear();
        }
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter. The matching state lives in the adapter's fields, not in
        // the filter.
        return new SuggestionFilter();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (view == null) {
            // The adapter's context must be an Activity, or this cast fails.
            LayoutInflater layoutInflater = ((Activity) this.context).getLayoutInflater();
            view = layoutInflater.inflate(R.layout.layout_urlsearch_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.categoryLayout = (LinearLayout) view.findViewById(R.id.llyt_category);
            viewHolder.categoryText = (TextView) view.findViewById(R.id.tv_category);
            viewHolder.historyLayout = (LinearLayout) view.findViewById(R.id.llyt_his);
            viewHolder.titleText = (TextView) view.findViewById(androidx.viewpager.R.id.title);
            viewHolder.urlText = (TextView) view.findViewById(R.id.url);
            viewHolder.suggestionIcon = (ImageView) view.findViewById(R.id.suggestionIcon);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final Bookmark bookmark = this.items.get(position);
        String faviconUrl = bookmark.getFaviconPath();
        // The category id comes from the favicon path: empty gives 3, longer than two characters
        // gives 1, and otherwise the path is parsed, so "-2" yields -2, the history header.
        // Negative ids are headers and all others are entries.
        int categoryId = TextUtils.isEmpty(faviconUrl) ? 3 : faviconUrl.length() > 2 ? 1 : Integer.parseInt(faviconUrl);
        if (categoryId < 0) {
            viewHolder.historyLayout.setVisibility(View.GONE);
            viewHolder.categoryLayout.setVisibility(View.VISIBLE);
            // Remembered as the last header drawn; rows look up their own header by position.
            this.lastCategory = categoryId;
            switch (categoryId) {
                case -1:
                    viewHolder.categoryText.setText(this.context.getString(R.string.label_bookmark));
                    return view;
                case -2:
                    viewHolder.categoryText.setText(this.context.getString(R.string.label_history));
                    return view;
                case -3:
                    viewHolder.categoryText.setText(this.context.getString(R.string.label_search));
                    return view;
                default:
                    return view;
            }
        }
        viewHolder.historyLayout.setVisibility(View.VISIBLE);
        viewHolder.categoryLayout.setVisibility(View.GONE);
        viewHolder.titleText.setText(bookmark.getTitle());
        viewHolder.urlText.setText(bookmark.getUrl());
        // Items take the icon of the nearest header row above them
        this.lastCategory = headerCategoryFor(position);
        switch (this.lastCategory) {
            case -1:
                // In the bookmark group, a stored icon path is decoded at 20dp square. Without
                // one, the favicon loader fills the view, with defaultIcon as the fallback.
                String iconData = bookmark.getFaviconPath();
                if (!TextUtils.isEmpty(iconData)) {
                    Bitmap iconBitmap = ImageUtils.loadScaledBitmap(iconData, AppUtils.dpToPx(this.context, 20.0f), AppUtils.dpToPx(this.context, 20.0f));
                    viewHolder.suggestionIcon.setImageBitmap(iconBitmap);
                } else {
                    AppUtils.loadFavicon(this.context, viewHolder.suggestionIcon, bookmark, this.defaultIcon, null);
                }
                return view;
            case -2:
                viewHolder.suggestionIcon.setImageDrawable(ColorCompat.getDrawable(this.context.getResources(), R.drawable.ic_browser_history, this.context.getTheme()));
                return view;
            case -3:
                viewHolder.suggestionIcon.setImageDrawable(ColorCompat.getDrawable(this.context.getResources(), R.drawable.ic_search, this.context.getTheme()));
                return view;
            default:
                return view;
        }
    }
}
