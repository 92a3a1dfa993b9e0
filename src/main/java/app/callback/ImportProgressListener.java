package app.callback;

/**
 * Told when the import progress dialog is cancelled (FileProcessingDialog).
 */
public interface ImportProgressListener {
    void onCancel();
}
