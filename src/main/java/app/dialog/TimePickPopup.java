/*
 * Pops up hour and minute wheels for choosing a duration within a total given in seconds. The hour
 * wheel runs from 0 to one less than the whole hours in total, and the minute wheel runs from 0 to
 * 59. Confirm converts the selection to seconds and passes it with the caller's action code to
 * ScrollCallback.onScroll2, and Cancel calls onCancel. Neither button dismisses the popup.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.customize.wheelwidget.WheelView;

import app.callback.ScrollCallback;
import compat.ColorCompat;
import wheel.NumericWheelAdapter;

public class TimePickPopup extends PopupWindow {
    private final ScrollCallback callback;
    private final WheelView hourWheel;
    private final WheelView minWheel;
    /**
     * Echoed back to the callback. A value of 1 labels the confirm button Stop, and any other
     * value labels it Start.
     */
    private final int action;
    private final int maxHours;
    
    public TimePickPopup(Context context,
            ScrollCallback callback, int action, String title, int total) {
        super(context);
        this.callback = callback;
        this.action = action;
        // Integer division drops partial hours: a total of 5400 gives 1, so the hour wheel offers
        // only 00.
        this.maxHours = total / 3600;
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_iosstyle_timepick_dialog, null);

        TextView textView = (TextView)view.findViewById(R.id.tv_title);
        textView.setText(title);

        TextView cancelTextView = (TextView)view.findViewById(R.id.tv_left);
        cancelTextView.setOnClickListener(v -> onCancelClicked(v));

        TextView confirmTextView = (TextView)view.findViewById(R.id.tv_right);
        confirmTextView.setTextColor(ColorCompat.getColor(context.getResources(), R.color.holo_red_dark , context.getTheme()));
        if (action == 1) {
            confirmTextView.setText(context.getString(R.string.stop));
        } else {
            confirmTextView.setText(context.getString(R.string.start));
        }
        confirmTextView.setOnClickListener(v -> onConfirmClicked(v));

        this.hourWheel = (WheelView)view.findViewById(R.id.picker_hour);
        hourWheel.setAdapter(new NumericWheelAdapter(0, maxHours - 1, "%02d"));
        hourWheel.setLabel(context.getResources().getString(R.string.label_timepick_hours));

        this.minWheel = (WheelView)view.findViewById(R.id.picker_min);
        minWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        minWheel.setLabel(context.getResources().getString(R.string.label_timepick_min));
        initWheelPositions();

        // setup popup view
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(ColorCompat.getColor(context.getResources(), R.color.white, context.getTheme())));
        // Together with the background drawable, this lets a touch outside the popup close it.
        setOutsideTouchable(true);
    }
    
    private void onCancelClicked(View v) {
        callback.onCancel();
    }
    
    private void onConfirmClicked(View v) {
        submitTime();
    }

    /**
     * Starts the wheels at 00 hours and 05 minutes whenever maxHours is non-zero.
     */
    private void initWheelPositions() {
        int hour = 0;
        int min = 5;
        
        if (maxHours == 0) {
            hour = maxHours - 1;
            min = 59;
        }
        else {
            hour = 0;
            min = 5;
        }
        
        hourWheel.setCurrentItem(hour);
        minWheel.setCurrentItem(min);
    }

    protected void submitTime() {
        if (callback != null) {
            int newHour = hourWheel.getCurrentItem();
            int newMin = minWheel.getCurrentItem();
            int seconds;
            // Choosing the last hour together with minute 59 is rounded up to a whole number of
            // hours. For example, with a total of 7200, 01:59 yields 7200 rather than 7140. Any
            // other choice yields hour × 3600 + minute × 60, so 00:05 yields 300.
            if (newHour == maxHours - 1 && newMin == 59) {
                seconds = maxHours * 3600 + 0 * 60;
            }
            else {
                seconds = newHour * 3600 + newMin * 60;
            }
            callback.onScroll2(action, seconds);
        }
    }
}
