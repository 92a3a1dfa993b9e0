package app.callback;

/**
 * Told when a dialog closes (TitledMessageDialog).
 */
public interface DismissListener {
    void onDismiss();
}
