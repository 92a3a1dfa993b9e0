/*
 * Shows a titled list of action labels in a dialog and reports the tapped row to an ErrorCallback.
 * Each constructor stores the data for one kind of list (download parts, video items, flag and
 * gate values, or nothing), and the mode picks which list buildItems assembles when onCreate runs.
 * buildItems fills the shared items list, which ItemAdapter renders and onItemClicked reads back,
 * so a position seen by the listener matches the order in which labels were added. The cancel row
 * dismisses the dialog and then notifies DialogHelper.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.application.VideoVaultApplication;

import java.util.ArrayList;

import app.callback.ErrorCallback;
import app.download.DownloadPart;
import app.media2.AppUtils;
import app.ui.DialogHelper;
import model.VideoItem;
import compat.ColorCompat;

public class ActionListDialog extends AlertDialog  {

    private final Context       context;
    /**
     * Download parts listed in mode 1; only the first constructor sets them, otherwise they stay
     * null.
     */
    private ArrayList<DownloadPart> videos = null;
    /**
     * Video items listed in mode 6; only the second constructor sets them.
     */
    private ArrayList<VideoItem> downloads = null;

    private final String        title;
    private final int           mode;
    /**
     * Labels shown in the list, rebuilt by buildItems; ItemAdapter and onItemClicked both index
     * into this same list, so it is cleared and refilled rather than replaced.
     */
    private final ArrayList<String> items = new ArrayList<String>();
    private final ErrorCallback listener;
    private ItemAdapter adapter = null;
    /**
     * Bit set read only in mode 2 to add or drop the conversion, open-at and share entries; zero
     * unless the third constructor is used.
     */
    private int flags;
    /**
     * Changes how mode 6 labels are built and is read only in buildItems, so it must be set before
     * the dialog is first shown.
     */
    private boolean multiSelect = false;

    /**
     * When true, mode 1 lists one generic download entry instead of one row per part.
     */
    private boolean listDisabled = false;
    /**
     * Read in mode 2 to choose the first entry; values other than 0, 1 and 2 add no first entry at
     * all.
     */
    private int gateState = 0;

    /**
     * The only constructor that sets videos and listDisabled, which mode 1 reads.
     */
    public ActionListDialog(Context context, int theme, int mode, boolean disableList, String title, ArrayList<DownloadPart> videos, ErrorCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.mode = mode;
        this.videos = videos;
        this.listDisabled = disableList;
        this.listener = listener;
    }

    public ActionListDialog(Context context, int theme, int mode, String title, ArrayList<VideoItem> downloads, ErrorCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.mode = mode;
        this.downloads = downloads;
        this.listener = listener;
    }
    /**
     * Supplies flags and gateState, which only mode 2 reads.
     */
    public ActionListDialog(Context context, int theme, int mode, String title, int flags, int gateState, ErrorCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.mode = mode;
        this.flags = flags;
        this.gateState = gateState;
        this.listener = listener;
    }
    public ActionListDialog(Context context, int theme, int mode, String title, ErrorCallback listener) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * Renders items as single-line rows, reusing a recycled row view and its holder when the list
     * passes a non-null convertView.
     */
    public class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListItemHolder holder = null;
            View view = convertView;
            if( convertView == null ) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.layout_iosstyle_dialog_item, parent, false);
                holder = new ListItemHolder();
                holder.label = (TextView)view.findViewById(R.id.tv_title);
                view.setTag(holder);
            } else {
                holder = (ListItemHolder)view.getTag();
            }
            // Every branch below sets a text color, so a recycled row never keeps the color of the
            // row it showed before.
            String title = items.get( position );
            holder.label.setText(title);
            // in the history mode the first entry (delete all) is highlighted
            if(mode == 0) {
                if(position == 0) {
                    holder.label.setTextColor(ColorCompat.getColor(context.getResources(), R.color.orange900, context.getTheme()));
                } else {
                    holder.label.setTextColor(ColorCompat.getColor(context.getResources(), R.color.color_message_dialog_text, context.getTheme()));
                }
            } else {
                holder.label.setTextColor(ColorCompat.getColor(context.getResources(), R.color.color_message_dialog_text, context.getTheme()));
            }

            // Labels matching any of these resources are drawn in the highlight color in every
            // mode, overriding the color chosen above; the match is by text, so any other entry
            // with identical text is highlighted too.
            if (title.equals(context.getResources().getString(R.string.label_add_to_gate)) || title.equals(context.getResources().getString(R.string.label_remove_from_gate))
                    || title.equals(context.getResources().getString(R.string.label_delete)) || title.equals(context.getResources().getString(R.string.label_delete_video))
                    || title.equals(context.getResources().getString(R.string.label_vault_public)) || title.equals(context.getResources().getString(R.string.label_gate_delete))
                    || title.equals(context.getResources().getString(R.string.label_download)) || title.equals(context.getResources().getString(R.string.label_gate_manage))
                    || title.equals(context.getResources().getString(R.string.label_convert_to_mp4))) {
                holder.label.setTextColor(ColorCompat.getColor(context.getResources(), R.color.orange900, context.getTheme()));
            }
            return view;
        }
    }

    private static class ListItemHolder {
        TextView    label;
    }

    /**
     * Passes the tapped position and its label to the listener; the dialog is not dismissed here.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        listener.onError(position, items.get(position));
    }

    /**
     * Dismisses first, then hands DialogHelper whichever activity the application reports as
     * current.
     */
    private void onCancelClicked(View view) {
        dismiss();
        DialogHelper.onDialogDismissed(VideoVaultApplication.getInstance().getCurrentActivity());
    }

    /**
     * Needs the layout set in onCreate, since it looks up the list, title, cancel and divider
     * views. A mode with no case below leaves the list empty apart from the cancel row.
     */
    protected void buildItems() {

        ListView menuList = (ListView)findViewById(R.id.lv_buttons);
        menuList.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

        TextView titleLabel = (TextView)findViewById(R.id.tv_title);
        titleLabel.setText(title);

        TextView cancelLabel = (TextView)findViewById(R.id.tv_cancel);
        cancelLabel.setOnClickListener(v -> onCancelClicked(v));

        // Clearing keeps a second call from appending a duplicate set of labels.
        items.clear();
        String actionLabel;
        View dividerViw = findViewById(R.id.v_title_divider);

        // the mode selects which set of actions is listed
        switch (mode) {
            case 0:
                items.add(context.getResources().getString(R.string.label_delete_all_history));
                items.add(context.getResources().getString(R.string.label_delete_one_hours_history));
                items.add(context.getResources().getString(R.string.label_delete_today_history));
                items.add(context.getResources().getString(R.string.label_delete_today_yesterday_hostory));
                break;
            case 1:
                // A null or empty list, or listDisabled, falls back to a single generic download
                // entry.
                if(videos != null &&  videos.size() > 0 && !this.listDisabled) {
                    for (int i = 0; i < videos.size(); i++) {
                        DownloadPart video = videos.get(i);
                        String name = video.getHid();
                        if (name == null) {
                            name = context.getString(R.string.label_download);
                        }
                        // The getFileUrl value is parsed as a float and formatted as a file size,
                        // so it must be numeric or parseFloat throws NumberFormatException.
                        String capacity = video.getFileUrl();
                        if (capacity != null) {
                            capacity = AppUtils.formatFileSize(Float.parseFloat(capacity));
                        }
                        // The getThumbUrl value is parsed as a long and divided by 1000 before
                        // being formatted as a duration; a non-numeric value throws
                        // NumberFormatException.
                        String duration = video.getThumbUrl();
                        if (duration != null) {
                            duration = AppUtils.formatVideoDuration(context, Long.parseLong(duration)/1000);
                        }

                        // The row carries duration and capacity only when both values exist;
                        // otherwise it shows just the name.
                        if (duration != null && capacity != null) {
                            items.add(name + " " + context.getString(R.string.label_duration) + " : " + duration + "  " + context.getString(R.string.label_capacity) + " : " + capacity);
                        } else {
                            items.add(name);
                        }
                    }
                } else {
                    items.add(context.getResources().getString(R.string.label_download));
                }
                // The copy-link entry is always last in mode 1, so its position equals the number
                // of rows above it.
                actionLabel = context.getResources().getString(R.string.label_copy_link);
                items.add(actionLabel);
                break;
            case 2:

                // Example: flags 3 and gateState 0 give add-to-gate, mp4, mp3, open-at, rename,
                // delete and share, seven rows. Because entries come and go with the bits,
                // positions shift, and the listener gets the label alongside the position.
                if(gateState == 2) {
                    items.add(context.getResources().getString(R.string.label_vault_public));

                } else if(gateState == 1) {
                    items.add(context.getResources().getString(R.string.label_add_to_gate));
                } else if(gateState == 0) {
                    items.add(context.getResources().getString(R.string.label_add_to_gate));
                }
                // flag bits: 2 = mp4 conversion, 1 = mp3 conversion, 4 = no "open at", 8 = no sharing
                if ((flags & 2) != 0) {
                    items.add(context.getResources().getString(R.string.label_convert_to_mp4));
                }
                if ((flags & 1) != 0) {
                    items.add(context.getResources().getString(R.string.label_convert_to_mp3));
                }
                // Open-at needs bit 4 clear and is also left out whenever gateState is 2.
                if ((flags & 4) == 0 && gateState != 2) {
                    items.add(context.getResources().getString(R.string.label_open_at));
                }
                items.add(context.getResources().getString(R.string.label_rename));
                items.add(context.getResources().getString(R.string.label_delete));
                if((flags & 8) == 0)
                    items.add(context.getResources().getString(R.string.label_share));
                break;
            case 3:
                items.add(context.getResources().getString(R.string.label_rename));
                items.add(context.getResources().getString(R.string.label_delete));
                items.add(context.getResources().getString(R.string.label_play));
                break;
            case 4:
                // Modes 4 and 5 hide the title and its divider, leaving only the single action and
                // the cancel row.
                dividerViw.setVisibility(View.GONE);
                titleLabel.setVisibility(View.GONE);
                items.add(context.getResources().getString(R.string.label_clear_all_downloading));
                break;
            case 5:
                dividerViw.setVisibility(View.GONE);
                titleLabel.setVisibility(View.GONE);
                items.add(context.getResources().getString(R.string.label_delete_video));
                break;
            case 7:
                items.add(context.getResources().getString(R.string.label_gate_charm_rename));
                items.add(context.getResources().getString(R.string.label_gate_delete));
                break;
            case 6:
                if(downloads != null && downloads.size() > 0) {
                    for (int i = 0; i < downloads.size(); i++) {
                        VideoItem video = downloads.get(i);
                        actionLabel = "";
                        // Multi-select labels use the single non-empty tag plus the extension, so
                        // tag 720 with ext mp4 gives "720, mp4". With no usable tag, the label is
                        // the 0-based index followed by the download text.
                        if (multiSelect == true) {
                            if (video.getTags() != null && video.getTags().size() == 1 && !TextUtils.isEmpty(video.getTags().get(0)))
                                actionLabel = String.valueOf(video.getTags().get(0));
                            if (!TextUtils.isEmpty(actionLabel) && !TextUtils.isEmpty(video.getExt()))
                                actionLabel += ", " + video.getExt();
                            if (TextUtils.isEmpty(actionLabel))
                                actionLabel = i + "  " + context.getResources().getString(R.string.label_download);
                        } else {
                            // Two tags are joined with an asterisk and one tag is used as it is;
                            // with no tag, the 1-based index is used instead.
                            String tag = "";
                            if (video.getTags() != null && video.getTags().size() == 2)
                                tag +=  video.getTags().get(0) + "*" + video.getTags().get(1);
                            else if(video.getTags() != null && video.getTags().size() == 1)
                                tag += video.getTags().get(0);

                            if (!TextUtils.isEmpty(tag))
                                actionLabel += tag;
                            else
                                actionLabel += String.valueOf(i + 1);

                            if (!TextUtils.isEmpty(video.getExt())) {
                                if (TextUtils.isEmpty(actionLabel))
                                    actionLabel += video.getExt();
                                else
                                actionLabel += " : " + video.getExt();
                            }

                            if (TextUtils.isEmpty(actionLabel))
                                actionLabel = context.getResources().getString(R.string.label_download) + " : " + video.getTitle();

                            // Size appears only beside a tag, in whole megabytes after dividing
                            // twice by 1024. For example, tags 1280 and 720, ext mp4 and size
                            // 52428800 give "1280*720 : mp4 : 50MB".
                            if (!TextUtils.isEmpty(tag) && video.getSize() != 0)
                                actionLabel += " : " + (int) (video.getSize() / 1024 / 1024) + "MB";
                        }

                        items.add(actionLabel);
                    }
                }
                break;
            case 8:
                items.add(context.getResources().getString(R.string.label_delete));
                items.add(context.getResources().getString(R.string.label_keep));
                break;
        }
        // The adapter is created once; later rebuilds only notify it, because it reads the same
        // items list.
        if(adapter == null) {
            adapter = new ActionListDialog.ItemAdapter();
            menuList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Affects mode 6 only, and must be called before show because the labels are built once, in
     * onCreate.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before buildItems, which looks up its views.
        setContentView(R.layout.layout_iosstyle_dialog);
        buildItems();
    }
}
