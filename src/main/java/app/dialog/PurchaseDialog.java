/*
 * Builds its content in onCreate, so the price is read from the prefs file "MagicalGate" each time
 * a dialog is created, with defaults 480 and 120 when unset. The price fills the format of
 * label_license_value, e.g. 480 for an unchanged premium price.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.security.videovault.R;

import app.media2.PrefsHelper;

/**
 * Asks to confirm one purchase: choice 1 is premium (productPrice), 2 is ad removal (adOffPrice).
 * The buy button reports the choice to the listener, the cancel button reports 0; either closes it.
 */
public class PurchaseDialog extends Dialog {

    /**
     * Receives the choice given to the constructor when buy is pressed, or 0 on cancel.
     */
    public interface TabEventListener {
        void onPageEvent(int event);
    }

    private final int choice;
    private final TabEventListener listener;

    public PurchaseDialog(Context context, int theme, int choice, TabEventListener listener) {
        super(context, theme);
        this.choice = choice;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_iosstyle_message_dialog_with_2buttons);

        // Any choice other than 1 takes the ad-removal price and title, not only 2.
        int price = choice == 1
                ? PrefsHelper.getInt2(getContext(), "MagicalGate", "productPrice", 480)
                : PrefsHelper.getInt2(getContext(), "MagicalGate", "adOffPrice", 120);
        ((TextView) findViewById(R.id.tv_title)).setText(choice == 1
                ? R.string.label_premium_payment : R.string.label_setting_ad_limit);
        ((TextView) findViewById(R.id.tv_message)).setText(
                String.format(getContext().getString(R.string.label_license_value), price));

        TextView buyButton = (TextView) findViewById(R.id.tv_button1);
        buyButton.setText(R.string.label_ok);
        // dismiss runs before the listener, so the dialog is already closing whatever the listener
        // does next.
        buyButton.setOnClickListener(v -> {
            dismiss();
            listener.onPageEvent(choice);
        });

        TextView cancelButton = (TextView) findViewById(R.id.tv_button2);
        cancelButton.setText(R.string.label_cancel);
        cancelButton.setOnClickListener(v -> {
            dismiss();
            listener.onPageEvent(0);
        });
    }
}
