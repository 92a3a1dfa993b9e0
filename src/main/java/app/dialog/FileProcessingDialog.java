/*
 * Displays progress for a batch of file operations as a title, an "n / total" count, a percent
 * label, a progress bar and the current file name. Callers must show the dialog before using it,
 * because the views are bound in onCreate. They call setTotal once and then advance after each
 * file finishes. Cancel only notifies the ImportProgressListener, and closing the dialog is left
 * to that listener.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.customize.progressbar.SaundProgressBar;

import app.callback.ImportProgressListener;

public class FileProcessingDialog extends Dialog {

    private final String title;
    private TextView percentView = null;
    private TextView countView = null;
    private TextView fileNameView = null;
    private SaundProgressBar progressBar = null;
    private int total = 0;
    /**
     * Counts completed files. setTotal does not reset it, so reusing an instance carries the old
     * count forward.
     */
    private int current = 0;
    private final ImportProgressListener listener;
    private final boolean showCancel;

    public FileProcessingDialog(Context context, int theme, String title, boolean showCancel, ImportProgressListener listener) {
        super(context, theme);
        this.title = title;
        this.listener = listener;
        this.showCancel = showCancel;
    }

    private void onCancelClicked(View v) {
        listener.onCancel();
    }

    private void setPercentText(String data) {
        percentView.setText(data);
    }

    protected void bindViews() {
        TextView textView = (TextView)findViewById(R.id.tv_title);
        textView.setText(title);

        percentView = (TextView)findViewById(R.id.tv_percent);
        countView = (TextView)findViewById(R.id.tv_filecount);
        fileNameView = (TextView)findViewById(R.id.tv_filename);
        progressBar = (SaundProgressBar)findViewById(R.id.sb_progress);
        progressBar.setProgress(0);
        TextView cancelTextView = (TextView)findViewById(R.id.tv_cancel);
        cancelTextView.setOnClickListener(v -> onCancelClicked(v));
        // When showCancel is false the button is GONE, so it takes up no space and cannot be
        // clicked.
        cancelTextView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("DefaultLocale")
    public void setTotal(int total) {
        this.total = total;
        countView.setText(String.format("%1$d / %2$d", current, this.total));
        setPercentText("0%");
        setProgress2(0);
    }

    public void setProgress2(int value) {
        progressBar.setProgress(value);
    }

    public void setFileName(String filename) {
        fileNameView.setText(filename);
    }

    @SuppressLint("DefaultLocale")
    public void advance() {
        countView.setText(String.format("%1$d / %2$d", ++current, this.total));
        int percent = (int)(((float)current / total) * 100);
        setPercentText(percent + "%");
        setProgress2(percent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_file_processing);
        bindViews();
    }

}
