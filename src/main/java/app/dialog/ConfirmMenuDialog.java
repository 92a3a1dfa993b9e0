/*
 * Shows a fixed two-row menu, a confirm-now entry and a cancel entry, under a notification title
 * and the caller's message, and reports the tapped row to a SizeCallback. The callback gets the
 * menuId given at construction together with the row position, so position 0 is confirm and 1 is
 * cancel. buildMenu fills the items list that MenuAdapter renders, and it runs from onCreate once
 * the layout is set.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;

import java.util.ArrayList;

import app.callback.SizeCallback;

public class ConfirmMenuDialog extends AlertDialog {

    private Context  context = null;
    private ArrayList<String> items = new ArrayList<String>();
    private MenuAdapter adapter = null;
    private SizeCallback listener;
    /**
     * Passed back unchanged as the first argument of every click report.
     */
    private int  menuId;
    private String message;

    public ConfirmMenuDialog(Context context, int theme, int menuId, String message, SizeCallback listener) {
        super(context, theme);
        this.context = context;
        this.menuId = menuId;
        this.listener = listener;
        this.message = message;
    }

    /**
     * Renders each label as a single row, reusing recycled row views through MenuItemHolder.
     */
    public class MenuAdapter extends BaseAdapter {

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

            MenuItemHolder holder = null;
            View view = convertView;
            if( convertView == null ) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.layout_iosstyle_multichoice_menuitem, parent, false);
                holder = new MenuItemHolder();
                holder.label = (TextView)view.findViewById(R.id.tv_title);
                view.setTag(holder);
            } else {
                holder = (MenuItemHolder)view.getTag();
            }
            String title = items.get( position );
            holder.label.setText(title);
            return view;
        }
    }

    private static class MenuItemHolder {
        TextView    label;
    }

    /**
     * Only reports the click; the dialog is not dismissed here.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        listener.onSizeChanged(menuId, position);
    }

    /**
     * The title text comes from the notification string resource, not from any constructor
     * argument.
     */
    protected void buildMenu() {

        ListView menuList = (ListView)findViewById(R.id.lv_menus);
        menuList.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

        TextView titleLabel = (TextView)findViewById(R.id.tv_title);
        TextView messageLabel = (TextView)findViewById(R.id.tv_message);

        String actionLabel;
        items.add(context.getResources().getString(R.string.message_confirm_now));
        items.add(context.getResources().getString(R.string.label_cancel));
        actionLabel = context.getResources().getString(R.string.label_notification);
        
        // The adapter reads items directly, so creating it after the rows are added shows them on
        // the first draw.
        if(adapter == null) {
            adapter = new MenuAdapter();
            menuList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        titleLabel.setText(actionLabel);
        messageLabel.setText(message);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_multichoice_menudialog);
        buildMenu();
    }
}
