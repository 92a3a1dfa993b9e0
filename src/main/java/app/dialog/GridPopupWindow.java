/*
 * Builds a popup that shows icons with labels in a three-column grid and forwards taps to the
 * caller's item listener. The constructor wraps the grid in a padded vertical layout, sets that
 * layout as the popup content, and makes the popup full width, wrap-content height, focusable and
 * touchable outside. GridIconAdapter pairs labels with icon resources by index, and the grid's
 * item-selection events are routed to selectItem.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.security.videovault.R;

public class GridPopupWindow extends PopupWindow {    
    
    /**
     * This count is static, so it holds the count of the adapter passed to the most recently built
     * window. getItemCount returns it.
     */
    private static int itemCount;
    /**
     * Kept so that selectItem can move the grid's selection after construction.
     */
    private GridView  grid;
    
    public GridPopupWindow(Context context, AdapterView.OnItemClickListener listener, 
        GridIconAdapter adapter, int width, int height) {
        super(context);

        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);

        grid = new GridView(context);
        grid.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        grid.setPadding(8, 0, 8, 0);
        grid.setVerticalSpacing(1);
        grid.setGravity(Gravity.TOP);
        // Three columns with 10-pixel horizontal gaps; vertical spacing ends up as 4, because the
        // second call replaces the 1 set earlier.
        grid.setNumColumns(3);
        grid.setColumnWidth(100);
        grid.setHorizontalSpacing(10);
        grid.setVerticalSpacing(4);
        grid.setOnItemClickListener(listener);
        grid.setAdapter(adapter);
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, 
                int position, long id) {
                selectItem(position);
            }    
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }            
        });   

        // Read from the adapter once, so later changes to its label array are not reflected in
        // this count.
        itemCount = adapter.getCount();
        view.addView(grid);

        view.setPadding(10, 10, 10, 0);
        view.setBackgroundResource(R.drawable.sns_popup_view_bk);

        setContentView(view); 
         
        // The popup gets a white background together with outside-touchable and focusable
        // settings.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);
    }
    
    /**
     * Caches a row's views so recycled rows skip findViewById; position records the index the row
     * was last bound to.
     */
    private static class GridItemHolder {
        ImageView icon;
        TextView  label;
        int       position;
    }
    
    public void selectItem(int position) {
        grid.setSelection(position);
    }
    
    /**
     * Icons and labels are matched by index, so icons must be at least as long as labels or
     * getView throws ArrayIndexOutOfBoundsException.
     */
    public static class GridIconAdapter extends BaseAdapter {

        private LayoutInflater  inflater;
        private int[]           icons;
        private String[]        labels;

        public GridIconAdapter(Context context, String[] titles, int[] resources, int columns) {
            inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            labels = titles;
            icons  = resources;
        }

        @Override
        public int getCount() {
            return labels.length;
        }

        @Override
        public Object getItem(int position) {
            return labels.length;
        }

        @Override
        public long getItemId(int position) {
            return labels.length;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            GridItemHolder holder = null;
            View view = convertView;
            if( convertView == null ) {
                holder = new GridItemHolder();
                view = inflater.inflate(R.layout.layout_sns_popup_item, parent, false);
                holder.icon = (ImageView)view.findViewById(R.id.iv_image);
                holder.label = (TextView)view.findViewById(R.id.iv_title);
                view.setTag(holder);
            } else {
                holder = (GridItemHolder)view.getTag();
            }
            if(holder != null) {
                String label = "";
                int icon = -1;
                // Positions outside this adapter's labels get an empty label and the resource id -1.
                if( (position >= 0) && (position < labels.length)) {
                    icon = icons[position];
                    label = labels[position];
                }
                holder.position = position;
                holder.icon.setImageResource(icon);
                holder.label.setText(label);
            }
            return view;
        }
    }

    static int getItemCount() {
        return itemCount;
    }
}
