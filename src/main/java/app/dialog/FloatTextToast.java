/*
 * Shows a custom toast floating just above an anchor view, centred on it horizontally. make
 * inflates the layout and sets the text and duration, and scheduleShow posts a message to a
 * dedicated HandlerThread. That thread's handler reads the anchor's window location and re-posts
 * itself every 100 ms while the location is still (0, 0). Once the location is non-zero it
 * positions and shows the toast, then quits its own looper, so every instance shows at most once.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.security.videovault.R;

public class FloatTextToast {

     private class MessageHandler extends Handler {
         MessageHandler(Looper mLooper) {
             super(mLooper);
         }

         @Override 
         public void handleMessage(Message message) {
             switch (message.what) {
                 case MESSAGE_SHOW_TOAST :
                     showToast();
                     break;
                 default :
                     break;
             }
         }
         
     }

     private static final int MESSAGE_SHOW_TOAST = 1;
     
     private Toast toast;
     private View anchorView;
     private int width;
     private int height;
     private TextView messageView;
     private MessageHandler handler;
     
     private FloatTextToast(Context context, View anchorView) {
          this.anchorView = anchorView;
          LayoutInflater inflater = (LayoutInflater) context
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View rootView = inflater.inflate(R.layout.layout_download_video_toast, null);
          this.toast = new Toast(context);
          messageView = (TextView)rootView.findViewById(R.id.tv_message);
          toast.setView(rootView);


          // Each instance starts its own thread, and that thread ends only when showToast quits
          // the looper after a successful show.
          HandlerThread thread = new HandlerThread("FloatTextToast");
          thread.start();
          handler = new MessageHandler(thread.getLooper());

          Resources resource = context.getResources();
          width = resource.getDimensionPixelSize(R.dimen.download_video_toast_width);
          height = resource.getDimensionPixelSize(R.dimen.download_video_toast_height);
     }

     /**
      * Centres the toast on the anchor and places its bottom at the anchor's top. The status bar
      * height is subtracted because loc is window-relative. For example, an anchor at x 300 and
      * 100 px wide with a 200 px toast gives left = 300 + 50 - 100 = 250.
      */
     private Rect computePosition(int[] loc) {
          // Top of the visible display frame (status bar height)
         View view = anchorView;
         Rect r = new Rect();
         view.getWindowVisibleDisplayFrame(r);
          final int statusHeight = r.top;
          
          Rect fRect = new Rect();
          
          fRect.left = loc[0] + view.getWidth() / 2 -  width / 2;
          fRect.top  = loc[1] - height - statusHeight;
          
          return fRect;
     }

     private int[] getAnchorLocation() {
          // Compute position
          View view = anchorView;
          
          int[] loc = new int[2];
          view.getLocationInWindow(loc);
          return loc;
     }
     
     public static FloatTextToast make(Context context, View buttonView, 
             String text,
             int duration) {
         FloatTextToast toastInstance = new FloatTextToast(context, buttonView);
         toastInstance.messageView.setText(text);
         toastInstance.toast.setDuration(duration);
         return toastInstance;
     }
     
     private void showToast() {
         
         // If the anchor has no location yet, retry after 100 ms.
         int[] loc = getAnchorLocation();
         // A location of exactly (0, 0) is taken to mean the anchor is not laid out yet. An anchor
         // truly at the window's top-left corner would therefore keep retrying.
         if (loc[0] == 0 && loc[1] == 0) {
             handler.sendEmptyMessageDelayed(MESSAGE_SHOW_TOAST, 100);
         } else {
             Rect fRect = computePosition(loc);
             toast.setGravity(Gravity.TOP|Gravity.LEFT, fRect.left, fRect.top);
             toast.show();
             // Quitting here ends the HandlerThread, so later scheduleShow calls on this instance
             // post to a dead looper and show nothing.
             handler.getLooper().quit();
         }
     }
     
     public void scheduleShow() {
         handler.sendEmptyMessage(MESSAGE_SHOW_TOAST);
     }
}
