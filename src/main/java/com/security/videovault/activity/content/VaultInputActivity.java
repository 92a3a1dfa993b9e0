/*
 * Lets the user type a gate name and either open the vault with that name or create it after
 * typing the name a second time. The IME action or the open button runs tryOpenGate, which checks
 * the length against settings para81 and para82 and asks for confirmation when the VLC player is
 * playing. createOrOpenGate then loads the existing vault, or shows a retype dialog and, for users
 * without a license, checks the vault count against para79 before adding a new vault. Both paths
 * ensure the vault folder exists under the private video directory and end in finishWithVault.
 * That method either returns the vault to the caller or sends refresh and navigation broadcasts.
 */
package com.security.videovault.activity.content;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.security.videovault.R;

import app.base.BaseActivity;
import app.callback.ConfirmCallback;
import app.callback.InputCallback;
import app.callback.ProgressCallback;
import app.data.MediaDatabase;
import app.dialog.EditTextDialog;
import app.media.VlcPlayer;
import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.network.ApiClient;

import java.io.File;
import java.util.ArrayList;

import model.MediaItem;
import model.Vault;

import compat.ColorCompat;

public class VaultInputActivity extends BaseActivity {

    /**
     * Created in initViews. Every later method reads the gate name from this field, so initViews
     * must run before any of them.
     */
    private EditText gateNameInput = null;
    /**
     * Overwritten in initViews with the "VaultOpenFrom" extra. finishWithVault compares it with
     * "FromContent" to choose between returning a result and sending broadcasts.
     */
    private String openedFrom = "";
    /**
     * Replaced in initViews by the "SelectedContents" extra, which is null when the extra is
     * absent. finishWithVault checks for null before passing the list on.
     */
    private ArrayList<MediaItem> selectedContents = new ArrayList<MediaItem>();
    /**
     * The one live retype dialog. Every dismiss path also sets this to null, so a later call never
     * dismisses a stale dialog.
     */
    private EditTextDialog gateDialog = null;

    /**
     * Reads the launch extras, builds the hint from the same length bounds that tryOpenGate
     * enforces, wires the input and the buttons, sets up the nav bar and schedules a synthetic tap
     * on the input.
     */
    private void initViews() {
        Intent intent = getIntent();
        openedFrom = intent.getStringExtra("VaultOpenFrom");
        selectedContents = intent.getParcelableArrayListExtra("SelectedContents");

        gateNameInput = (EditText) findViewById(R.id.et_vault);
        // With the defaults, the hint format receives 4 and 32. These keys and defaults must match
        // the ones in tryOpenGate, or the hint and the check will disagree.
        int minLength = app.getIntSetting("para81", 4);
        int maxLength = app.getIntSetting("para82", 32);
        gateNameInput.setHint(String.format(getString(R.string.label_gate_name_hint), minLength, maxLength));
        gateNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // A keyboard submit follows the same path as the open button, through onEditorAction.
        gateNameInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        TextView generalUserGateCountText = (TextView) findViewById(R.id.tv_general_user_gate_count);
        // Same setting and default that createOrOpenGate uses as the vault limit for users without
        // a license, so the label shows the limit that is actually enforced.
        int generalUserGateCount = app.getIntSetting("para79", 1);
        generalUserGateCountText.setText(String.format(getString(R.string.label_general_user_gate_count), generalUserGateCount));

        TextView guideHelpButton = (TextView) findViewById(R.id.tv_guide_help);
        // The activity's own launch intent is passed through, so its extras travel with the guide
        // request.
        guideHelpButton.setOnClickListener(v -> onGuideHelpClicked(intent, v));

        TextView openGateButton = (TextView) findViewById(R.id.tv_open_gate);
        openGateButton.setOnClickListener(v -> onOpenGateClicked(v));

        // INVISIBLE keeps the left button's space in the bar, so the title does not shift. GONE
        // removes the right button from the layout entirely.
        navBar.leftButton.setVisibility(View.INVISIBLE);
        navBar.rightButton.setVisibility(View.GONE);
        navBar.titleView.setText(getString(R.string.label_gate_open));

        // The no-argument Handler binds to the current thread's looper, so the synthetic tap runs
        // on the UI thread 200 ms after setup.
        new Handler().postDelayed(() -> performTouchTap(), 200);

        View rootLayout = findViewById(R.id.lyt_root);
        attachTouchHiding(rootLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initViews, because initViews looks up every view by id
        // in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault_input);
        initViews();
    }

    /**
     * An empty name and a name of the wrong length show the same error toast. Example with the
     * defaults: "abc" has length 3, which is below 4, so the method returns without opening
     * anything.
     */
    private void tryOpenGate() {
        String gateName = gateNameInput.getText().toString();
        if (TextUtils.isEmpty(gateName)) {
            AppUtils.showToastAtOffset(context, context.getResources().getString(R.string.label_charm_type_error), Toast.LENGTH_SHORT);
            return;
        }

        // Re-read on every attempt, so a setting that changed since the hint was built still
        // applies here.
        int minLength = app.getIntSetting("para81", 4);
        int maxLength = app.getIntSetting("para82", 32);
        if (gateName.length() < minLength || gateName.length() > maxLength ) {
            AppUtils.showToastAtOffset(context, context.getResources().getString(R.string.label_charm_type_error), Toast.LENGTH_SHORT);
            return;
        }

        // While the player is playing, the gate opens only after the user confirms. Cancel does
        // nothing and leaves the typed name in the field.
        if (VlcPlayer.getMediaPlayer().isPlaying()) {
            showAlertDialog(getString(R.string.label_gate_open), getString(R.string.label_gate_open_message),
                    getString(R.string.label_ok), getString(R.string.label_cancel),
                    ColorCompat.getColor(getResources(), R.color.holo_red_light, getTheme()),
                    ColorCompat.getColor(getResources(), R.color.dialog_button, getTheme()),
                    new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // Playback state is set to -1 before the gate opens.
                            app.setPlayingState(-1);
                            createOrOpenGate();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else {
            createOrOpenGate();
        }
    }

    /**
     * Stores the gate name through setUrlFilter first, on both paths, then either hands the vault
     * back to the caller or tells the rest of the app to switch to it.
     */
    private void finishWithVault(String gateName, Vault newVault) {

        app.setUrlFilter(gateName);
        // For the "FromContent" caller, the selected contents (only when the list is non-empty)
        // and the vault go into the result intent.
        if (openedFrom.equals("FromContent")) {
            Intent intent = new Intent();
            if (selectedContents != null && selectedContents.size() > 0)
                intent.putParcelableArrayListExtra("SelectedContents", selectedContents);
            forwardFinish(false);

            // The result with code 28712 is forwarded only when a vault object exists. Otherwise
            // the activity just finishes.
            if (newVault != null) {
                intent.putExtra("VaultInfo", newVault);
                forwardActivityResult(28712, intent, false);
            }
        } else {
            // Queries the contents stored in this vault's folder under the private video
            // directory.
            ArrayList<MediaItem> contents = MediaDatabase.getInstance(context).queryContents("", 0, gateNameInput.getText().toString(), FileStorage.getInstance(context).getPrivateVideoDir() + "/" + gateName);

            // Counts the items whose isNew flag is 1. Example: three items flagged 1, 0 and 1 give
            // a count of 2, which is sent as "ContentCount".
            int count = 0;
            for (int i = 0; i < contents.size(); i++) {
                if (contents.get(i).getIsNew() == 1) {
                    count++;
                }
            }

            // Every broadcast here is limited to this app's package, so only the app's own
            // receivers get it.
            Intent intent = new Intent("com.security.videovault.refresh.content.badge");
            intent.setPackage("com.security.videovault");
            intent.putExtra("ContentCount", count);
            sendBroadcast(intent);

            // The order is: badge count, finish, vault status changed, then the "goto.vault"
            // broadcast carrying the gate name as "VaultName".
            forwardFinish(false);

            sendBroadcast(new Intent("com.security.videovault.vaultstatus.changed").setPackage("com.security.videovault"));

            //goto current vault
            Intent actionIntent = new Intent("com.security.videovault.goto.vault");
            actionIntent.setPackage("com.security.videovault");
            actionIntent.putExtra("VaultName", gateName);
            sendBroadcast(actionIntent);
        }
    }

    /**
     * Any of the five listed IME actions, or a hardware Enter key-down, triggers an open attempt.
     * Returning true consumes the event; other actions return false and get default handling. The
     * Enter key-up does not match, so one key press causes one attempt.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // The keyboard is hidden before the attempt, as the button path also does.
            hideSoftKeyboard(v);
            tryOpenGate();
            return true;
        }
        return false;
    }

    /**
     * Forwards the launch intent under code 28714.
     */
    private void onGuideHelpClicked(Intent intent, View v) {
        forwardActivityResult(28714, intent, false);
    }

    /**
     * Same path as a keyboard submit, except the keyboard is hidden from the input field itself.
     */
    private void onOpenGateClicked(View v) {
        hideSoftKeyboard(gateNameInput);
        tryOpenGate();
    }

    /**
     * Builds a DOWN and an UP event with the same timestamp, at (0,0) in the view's own
     * coordinates. Dispatching them directly to the input makes it handle a tap at its top-left
     * corner.
     */
    private void performTouchTap() {
        long now = SystemClock.uptimeMillis();

        // Fake DOWN
        MotionEvent downEvent = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0);
        // DOWN must be dispatched before UP, or the view does not see a complete tap.
        gateNameInput.dispatchTouchEvent(downEvent);

        // Fake UP
        MotionEvent upEvent = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_UP, 0f, 0f, 0);
        gateNameInput.dispatchTouchEvent(upEvent);
    }

    /**
     * Reads the name from the field again, so the text checked in tryOpenGate is the text used
     * here.
     */
    private void createOrOpenGate() {
        String gateName = gateNameInput.getText().toString();
        // Sent on both branches, before any database lookup.
        sendBroadcast(new Intent("com.security.videovault.background.play.finished").setPackage("com.security.videovault"));

        // Existing vault: the folder is re-ensured before finishing, so a vault whose directory is
        // missing gets it back.
        boolean isExisted = MediaDatabase.getInstance(context).vaultExists(gateName);
        if (isExisted) { //if gate exists in db, find vault by name
            Vault foundVault = MediaDatabase.getInstance(context).getVaultByName(gateName);
            String path = FileStorage.getInstance(context).getPrivateVideoDir() + "/" + gateName;
            FileStorage.getInstance(context).ensureDirectory(new File(path));
            finishWithVault(gateName, foundVault);
        } else { //if this is opening new gate, retype gate name
            // Any earlier dialog is dismissed first, so at most one retype dialog is on screen.
            if (gateDialog != null) {
                gateDialog.dismiss();
                gateDialog = null;
            }
            // When this activity is hosted in a parent, the parent is used as the dialog context.
            gateDialog = new EditTextDialog(
                    getParent() == null ? this : getParent(), R.style.Theme_EditDialog,
                    getString(R.string.label_gate_create), "",
                    getString(R.string.label_retype_charm),
                    new InputCallback() {
                        @Override
                        public void onInput(String password) {
                            if (gateDialog != null) {
                                gateDialog.dismiss();
                                gateDialog = null;
                            }
                            // The retyped text must equal the name exactly; String.equals is
                            // case-sensitive. On a mismatch, only an error toast appears and no
                            // vault is created.
                            if (password.equals(gateName)) {
                                // Without a license, creation is blocked once the vault count
                                // reaches para79 (default 1). Example: one vault exists and the
                                // limit is 1, so 1 >= 1 shows the upgrade dialog with the count 1.
                                // Confirming opens the purchase screen with type 0.
                                boolean isFree = !app.isLicensePurchased();
                                if (isFree) {
                                    int nVaultsCount = MediaDatabase.getInstance(context).countVaults();
                                    int nGeneralUserGateCount = app.getIntSetting("para79", 1);
                                    if (nVaultsCount >= nGeneralUserGateCount) {
                                        showAlertDialog("",
                                                String.format(getString(R.string.label_general_user_gate_over), nVaultsCount),
                                                getString(R.string.label_go_premium), getString(R.string.label_cancel),
                                                ColorCompat.getColor(getResources(), R.color.holo_red_light, getTheme()),
                                                ColorCompat.getColor(getResources(), R.color.dialog_button, getTheme()),
                                                new ConfirmCallback() {
                                                    @Override
                                                    public void onConfirm() {
                                                        openPurchaseScreen(0);
                                                    }

                                                    @Override
                                                    public void onCancel() {
                                                    }
                                                });
                                        // Returning here means neither the API call nor the
                                        // database insert happens.
                                        return;
                                    }
                                }

                                // The callbacks are empty, so nothing waits on this request. The
                                // vault is added locally right after.
                                new ApiClient(context, new ProgressCallback() {
                                    @Override
                                    public void onProgress(String url, int cur) {
                                    }

                                    @Override
                                    public void onSuccess(String url, String content) {
                                    }

                                    @Override
                                    public void onFailure(String url) {
                                    }
                                }).setVaultInfo(gateName, 0);

                                //create vault
                                Vault newVault = MediaDatabase.getInstance(context).addVault(gateName);
                                //create vault folder
                                String path = FileStorage.getInstance(context).getPrivateVideoDir() + "/" + password;
                                // The password equals gateName at this point, so the folder is the
                                // same one that the open path ensures.
                                FileStorage.getInstance(context).ensureDirectory(new File(path));
                                finishWithVault(gateName, newVault);
                            } else {
                                AppUtils.showToastAtOffset(context, context.getResources().getString(R.string.label_charm_type_error), Toast.LENGTH_SHORT);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (gateDialog != null) {
                                gateDialog.dismiss();
                                gateDialog = null;
                            }
                        }
                    }
            );
            // The message is set before show. Width and gravity are applied after show, once the
            // window exists, stretching the dialog to the screen width.
            gateDialog.setMessage(getString(R.string.label_gate_create_message));
            gateDialog.show();
            Window window = gateDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ImageUtils.getScreenSize(this)[0];
            window.setAttributes((android.view.WindowManager.LayoutParams) params);
            window.setGravity(Gravity.CENTER);
        }
    }
}
