/*
 * Caches the views of one list row, found by child position rather than by id, apart from the two
 * title-bar buttons. The constructor supports three shapes for the row's trailing element: a plain
 * duration text, an action icon, or a group holding a sound-wave animation, duration text, and
 * speaker and close icons. Fields a given layout lacks stay null. setWavePlaying ignores any
 * failure, while the setters assume their view exists.
 */
package app.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.security.videovault.R;

public class ListItemHolder {
    public LinearLayout root;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public TextView durationView;
    public ImageView statusIcon;
    public ImageView actionIcon;
    public FrameLayout waveContainer;
    private AnimationDrawable waveAnimation;
    public ImageView speakerIcon;
    public ImageView closeIcon;
    // The title bar's two buttons, found by id: the left image button and the right text button.
    public ImageView leftButton;
    public TextView rightButton;

    /**
     * A null layout leaves every field null. An unexpected child type makes a cast throw, and the
     * catch only prints it, so fields assigned before the failure keep their values and the rest
     * stay null.
     */
    public ListItemHolder(LinearLayout layout) {
        if(null == layout) {
            return;
        }
        this.root = layout;
        leftButton = (ImageView) root.findViewById(R.id.nav_left_button);
        rightButton = (TextView) root.findViewById(R.id.nav_right_button);
        View child = null;
        // Assumes the root's first child is a LinearLayout holding the row content.
        LinearLayout childLayout = (LinearLayout)root.getChildAt(0);

        try {
            child = childLayout.getChildAt(0);
            // With a RelativeLayout first, that group holds the icon, status icon and title, and
            // the subtitle and trailing element follow at indexes 1 and 2. Otherwise the title,
            // subtitle and trailing element sit at indexes 1, 2 and 3.
            if(child instanceof RelativeLayout) {
                iconView = (ImageView)((RelativeLayout)child).getChildAt(0);
                statusIcon = (ImageView)((RelativeLayout)child).getChildAt(1);
                titleView = (TextView)((RelativeLayout)child).getChildAt(2);
                subtitleView = (TextView)childLayout.getChildAt(1);
                child = childLayout.getChildAt(2);
            }
            else {
                titleView = (TextView)childLayout.getChildAt(1);
                subtitleView = (TextView)childLayout.getChildAt(2);
                child = childLayout.getChildAt(3);
            }

            if(child instanceof TextView) {
                durationView = (TextView)child;
            }
            if(child instanceof ImageView) {
                actionIcon = (ImageView)child;
            }

            if(child instanceof RelativeLayout) {
                durationView = (TextView)((RelativeLayout)child).getChildAt(1);
                waveContainer = (FrameLayout)((RelativeLayout)child).getChildAt(0);
                // Sets the sound_wave resource as the background so that it can be read back as an
                // AnimationDrawable.
                waveContainer.getChildAt(0).setBackgroundResource(R.drawable.sound_wave);
                waveAnimation = (AnimationDrawable)(waveContainer.getChildAt(0)).getBackground();
                speakerIcon = (ImageView)((RelativeLayout)child).getChildAt(2);
                closeIcon = (ImageView)((RelativeLayout)child).getChildAt(3);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A state of 0 starts the wave animation and any other value stops it. The container is made
     * visible in both cases. Rows without a wave group have null fields, and the resulting
     * exception is swallowed, so the call does nothing.
     */
    public void setWavePlaying(int state) {
        try {
            if(state != 0) {
                waveContainer.setVisibility(View.VISIBLE);
                waveAnimation.stop();
            }
            else {
                waveContainer.setVisibility(View.VISIBLE);
                waveAnimation.start();
            }
        }
        catch(Exception exception) {
        }
    }
    
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String data) {
        subtitleView.setText(data);
    }

    public void setRootVisibility(int state) {
        root.setVisibility(state);
    }
}
