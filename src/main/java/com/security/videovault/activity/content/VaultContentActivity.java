package com.security.videovault.activity.content;

import android.content.Intent;

import java.util.ArrayList;

import app.data.MediaDatabase;
import model.MediaItem;
import model.Vault;

import com.security.videovault.R;

/**
 * A vault just opened from the Content tab (extra "VaultInfo"): the contents passed in
 * "SelectedContents" move into it, then it lists the vault from its root like the Content tab
 * does. Its left button adds more files (VaultAddContentActivity, 28713).
 */
public class VaultContentActivity extends ContentActivity {

    private Vault vaultInfo = null;

    @Override
    protected void initViews() {
        super.initViews();
        Intent intent = getIntent();
        vaultInfo = intent.getParcelableExtra("VaultInfo");
        if (vaultInfo == null) {
            vaultInfo = MediaDatabase.getInstance(context).getVaultByName(app.getUrlFilter());
        }
        setCurrentFolder(rootFolder());
        ArrayList<MediaItem> selected = intent.getParcelableArrayListExtra("SelectedContents");
        if (selected != null) {
            moveIntoVault(selected, vaultInfo);
        }
    }

    @Override
    protected void updateTitle() {
        super.updateTitle();
        navBar.leftButton.setImageResource(R.drawable.ic_add);
    }

    @Override
    protected void onVaultButtonClick() {
        Intent intent = new Intent();
        intent.putExtra("VaultInfo", vaultInfo);
        forwardActivityResult(28713, intent, true);
    }

    /** The vault closed or changed elsewhere: this screen is done. */
    @Override
    protected void onVaultStatusChanged() {
        forwardFinish(false);
    }
}
