/*
 * Shows a browser settings list whose rows come from preferences in the "MagicalGate" group: a
 * home page URL, a user agent label, two on/off switches, and actions that delete cookies and
 * history. buildItems reads each preference, writes it back, and turns it into a SettingItem row,
 * adding spacer rows with negative ids. onResume posts reloadItems, which rebuilds the list and
 * then creates or notifies the adapter; a user agent broadcast, received between initViews and
 * onDestroy, triggers the same rebuild. SettingAdapter binds each item to a recycled row and
 * attaches listeners that write preferences back and post row refreshes.
 */
package com.security.videovault.activity.setting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;

import java.util.ArrayList;

import model.SettingItem;

import app.data.MediaDatabase;

import compat.ColorCompat;

import app.base.BaseActivity;

import app.media2.AppUtils;
import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

/**
 * Rows live in items, which buildItems clears and refills in place, so the adapter reading them
 * through getItems sees each rebuild once notifyDataSetChanged or a row rebind runs.
 */
public class SettingBrowserActivity extends BaseActivity {
	private ListView listView = null;
	private ArrayList<SettingItem> items = new ArrayList<SettingItem>();
	private SettingAdapter adapter = null;

	/**
	 * Created on the activity's construction thread; used to defer rebuilds and row refreshes by 1
	 * ms so they run after the current lifecycle, key or editor callback has returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * Called from onCreate after setContentView, since findViewById needs the inflated layout; the
	 * receiver registered here is unregistered in onDestroy.
	 */
	private void initViews() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.security.videovault.setting.user.agent");
		registerReceiver(receiver, intentFilter);

		listView = (ListView) findViewById(R.id.lv_setting);

		navBar.setTitle(getString(R.string.label_setting_browser));
		navBar.rightButton.setVisibility(View.INVISIBLE);
		navBar.rightButton.setVisibility(View.GONE);
	}

	private void reloadItems() {
		buildItems();
		updateAdapter();
	}

	/**
	 * Rebuilds items first, so any stored value read by buildItems is current. With more than one
	 * row it rebinds only the row at index, and only when the flag is set; with one row or fewer
	 * it notifies the whole adapter.
	 */
	private void refreshRow(boolean reloadForeverSubChildView, int index) {
		buildItems();// 刷新时再次构造
		if(items.size()<=1){
			adapter.notifyDataSetChanged();
			return;
		}
		if (reloadForeverSubChildView) {
			refreshChildView(index);
		}
	}

	/**
	 * Row order fixes adapter positions: spacer, home page, user agent (not on first run),
	 * remember history, add-button switch, spacer, delete cookies, delete history. That is 8 rows
	 * normally and 7 on first run, when every row after the home page moves up one position.
	 */
	private void buildItems() {
		if (items != null) {
			items.clear();
		} else {
			items = new ArrayList<SettingItem>();
		}

		// Negative ids mark grey spacer rows; getView styles every id below zero as a separator,
		// and onSettingClick ignores them.
		items.add(new SettingItem(-100, "", 0, "", 0, 0));

		// The string resource is the fallback; writing the result back stores a value even before
		// the user edits the field.
		String defaultUrl = PrefsHelper.getString2(context, "MagicalGate", "DefaultUrl", getString(R.string.label_default_url));
		PrefsHelper.putString(context, "MagicalGate", "DefaultUrl", defaultUrl);

		items.add(new SettingItem(8, getString(R.string.label_setting_homepage), 1
				, defaultUrl, 0, 0));

		// Leaving this row out on first run shifts the positions that later postRefreshRow calls
		// pass in.
		if(!app.isFirstRun()){
			// Stored index 0 is the fallback; AppUtils.getUserAgentName turns the index into the
			// label shown as the row's content.
			int showUA = PrefsHelper.getInt2(context, "MagicalGate", "UserAgent", 0);
			items.add(new SettingItem(11, getString(R.string.label_setting_user_agent),
					1, AppUtils.getUserAgentName(context, showUA)
					, 1, 0));
		}

		// The value chosen as rememberHistory ? 2 : 1 uses the same switch-state encoding that
		// applySwitch writes and getView reads: 2 draws the switch checked, 1 unchecked.
		boolean rememberHistory = PrefsHelper.getBoolean2(context, "MagicalGate", "RememberHistory", true);
		PrefsHelper.putBoolean(context, "MagicalGate", "RememberHistory", rememberHistory);
		items.add(new SettingItem(12, getString(R.string.label_setting_remember_history)
				, 1, "", 0, rememberHistory ? 2 : 1));

		boolean webPageAddShow = PrefsHelper.getBoolean2(context, "MagicalGate", "WebPageAddShow", true);
		PrefsHelper.putBoolean(context, "MagicalGate", "WebPageAddShow", webPageAddShow);
		items.add(new SettingItem(13, getString(R.string.label_setting_webpage_add_show)
				, 1, "", 0, webPageAddShow ? 2 : 1));

		items.add(new SettingItem(-101, "", 0, "", 0, 0));

		items.add(new SettingItem(9, getString(R.string.label_setting_delete_all_cookies), 1, "", 0, 0));
		items.add(new SettingItem(10, getString(R.string.label_setting_delete_all_history), 1, "", 0, 0));
	}

	/**
	 * The editor and key handlers call this after saving the home page, so the list is rebuilt
	 * outside the event that triggered it.
	 */
	protected void postRefreshRow(final boolean reloadForeverSubChildView, final int index) {
		final SettingBrowserActivity activity = this;
		handler.postDelayed(() -> activity.refreshRow(reloadForeverSubChildView, index), 1);
	}

	/**
	 * Called from every onResume, so values changed on other screens appear when the user returns.
	 */
	protected void postReloadItems() {
		final SettingBrowserActivity activity = this;
		handler.postDelayed(() -> activity.reloadItems(), 1);
	}

	/**
	 * Maps an adapter position to an on-screen child by subtracting the first visible position;
	 * for example, position 4 with first visible 2 is child 2. That existing view is rebound in
	 * place. For an off-screen row getChildAt returns null and getView inflates a view that is
	 * never attached. Any exception is only printed.
	 */
	protected void refreshChildView(int position) {
		try {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			View view = listView.getChildAt(position - firstVisiblePosition);
			listView.getAdapter().getView(position, view, listView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Rebuilds the list when the user agent setting changes
	@SuppressWarnings("rawtypes")
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the user agent action is handled; the rebuild runs before the adapter update so
			// the adapter reads the new rows.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.security.videovault.setting.user.agent")) {
					try {
						rebuildItems();
						refreshAdapter();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * The first call, from the first onResume, creates and attaches the adapter; later calls only
	 * notify it.
	 */
	private void updateAdapter() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new SettingAdapter();
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_invitation);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Exceptions from unregistering are printed and swallowed, so the activity still finishes
		// its teardown.
		super.onDestroy();
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		postReloadItems();
	}

	private class SettingAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		@SuppressLint("WrongConstant")
		public SettingAdapter() {
			// Uses the activity's inflater service; every row is inflated through it in getView.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return getItems().size();
		}

		@Override
		public Object getItem(int position) {
			return getItems().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change whenever the first-run user agent row is
			// added or removed.
			return position;
		}

		@SuppressLint("ResourceType")
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder = null;
			SettingItem item = null;
			if (getItems() != null && position >= 0 && position < getItems().size()) {
				item = getItems().get(position);
			}

			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.layout_setting_child_item, parent, false);

				holder.itemLayout = (RelativeLayout) view.findViewById(R.id.rlyt_setting_item);
				holder.titleView = (TextView) view.findViewById(R.id.tv_setting_title);
				holder.contentEdit = (EditText) view.findViewById(R.id.et_setting_content);
				holder.clearButton = (RecycleExceptionImageView) view.findViewById(R.id.iv_clear);
				holder.clearButton.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.text_field_clear_btn));
				holder.gotoButton = (RecycleExceptionImageView) view.findViewById(R.id.iv_setting_goto1);
				holder.gotoButton.setImageBitmap(ImageUtils.loadMutableResource(context,R.drawable.forward_small_normal));
				holder.contentText = (TextView) view.findViewById(R.id.tv_setting_content);
				holder.switchButton = (IOSSwitchButton) view.findViewById(R.id.btn_switch_enable_disable);
				holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
				holder.dividerTop = view.findViewById(R.id.v_divider_top);
				holder.dividerBottom = view.findViewById(R.id.v_divider_bottom);
				holder.badgeView = view.findViewById(R.id.tv_setting_badge);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				// Recycled rows reload the switch bitmaps as well, matching the state of newly
				// inflated rows.
				holder.switchButton.loadBitmaps(context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed);
			}

			if (item == null) {
				return view;
			}

			// Spacer rows hide every control, show both dividers with a full-width bottom divider,
			// and use a 10 dp title indent instead of the 20 dp used by normal rows.
			if(item.getId() < 0){ // 灰色空白行
				holder.itemLayout.setBackgroundColor(ColorCompat.getColor(getResources(),R.color.COLOR_FFefeff4,getTheme()));
				holder.titleView.setText(item.getTitle());
				holder.titleView.setTextColor(ColorCompat.getColor(getResources(),R.color.COLOR_FF6d6d72,getTheme()));
				holder.titleView.setPadding(AppUtils.dpToPx(context, 10), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
				holder.contentEdit.setVisibility(View.GONE);
				holder.clearButton.setVisibility(View.GONE);
				holder.gotoButton.setVisibility(View.GONE);
				holder.contentText.setVisibility(View.GONE);
				holder.switchButton.setVisibility(View.GONE);
				holder.dividerTop.setVisibility(View.VISIBLE);
				holder.dividerTop.setBackgroundColor(ColorCompat.getColor(getResources(),R.color.COLOR_FFc7c7cc,getTheme()));
				holder.dividerBottom.setVisibility(View.VISIBLE);
				holder.badgeView.setVisibility(View.INVISIBLE);
				holder.dividerBottom.setBackgroundColor(ColorCompat.getColor(getResources(),R.color.COLOR_FFc7c7cc,getTheme()));
				ViewGroup.MarginLayoutParams bottomParams = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
				bottomParams.setMargins(0, 0, 0, 0);
				holder.dividerBottom.setLayoutParams(bottomParams);
				// An empty listener replaces any listener left by a previous row, so tapping a
				// spacer does nothing.
				holder.itemLayout.setOnClickListener((v) -> {});
			}else{ // 普通白色有效行
				// Disabled rows grey the title and content and disable the switch; applySwitch and
				// onSettingClick also return early for them.
				if (item.getEnabled() == 0) {
					holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
					holder.contentText.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FF6d6d72, getTheme()));
					holder.switchButton.setEnabled(false);
					holder.badgeView.setVisibility(View.INVISIBLE);
				} else {
					if( item.getContentColor() != 0){
						holder.contentText.setTextColor(ColorCompat.getColor(getResources(), item.getContentColor(), getTheme()));
					}else{
						holder.contentText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
					}
					if(item.getBadge() == 1){
						holder.badgeView.setVisibility(View.VISIBLE);
					}else{
						holder.badgeView.setVisibility(View.INVISIBLE);
					}
					holder.titleView.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
					holder.switchButton.setEnabled(true);
				}

				holder.itemLayout.setBackgroundColor(ColorCompat.getColor(getResources(), R.color.transparent, getTheme()));
				holder.titleView.setText(item.getTitle());
				holder.titleView.setPadding(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 10), 0, AppUtils.dpToPx(context, 10));
				holder.contentEdit.setVisibility(View.VISIBLE);
				holder.clearButton.setVisibility(View.VISIBLE);
				holder.gotoButton.setVisibility(View.VISIBLE);
				holder.contentText.setVisibility(View.VISIBLE);
				holder.switchButton.setVisibility(View.VISIBLE);
				holder.dividerTop.setVisibility(View.GONE);
				holder.dividerBottom.setVisibility(View.VISIBLE);
				ViewGroup.MarginLayoutParams bottomParams = (RelativeLayout.LayoutParams) holder.dividerBottom.getLayoutParams();
				// A 20 dp left margin indents the bottom divider to line up with the normal row
				// title.
				bottomParams.setMargins(AppUtils.dpToPx(context, 20), 0, 0, 0);
				holder.dividerBottom.setLayoutParams(bottomParams);

				// The switch state picks the layout. 0 hides the switch and falls through to the
				// display-type handling. 1 and 2 show only the switch, unchecked or checked, and
				// return at once.
				int mode = item.getSwitchState();
				final SettingItem currentItem = item;
				if (mode > 0) {
					// Captures this row's item, so a toggle writes to the matching preference
					// through applySwitch.
					holder.switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(currentItem, buttonView, isChecked));
				}

				holder.itemLayout.setOnClickListener((v) -> onItemClick(currentItem, v));

				switch (mode) {
					case 0:
						holder.switchButton.setVisibility(View.GONE);
						break;
					case 1:
						holder.contentEdit.setVisibility(View.GONE);
						holder.clearButton.setVisibility(View.GONE);
						holder.gotoButton.setVisibility(View.GONE);
						holder.contentText.setVisibility(View.GONE);
						holder.switchButton.setVisibility(View.VISIBLE);
						holder.switchButton.setChecked(false);
						return view;
					case 2:
						holder.contentEdit.setVisibility(View.GONE);
						holder.clearButton.setVisibility(View.GONE);
						holder.gotoButton.setVisibility(View.GONE);
						holder.contentText.setVisibility(View.GONE);
						holder.switchButton.setVisibility(View.VISIBLE);
						holder.switchButton.setChecked(true);
						return view;
				}

				// Display type 0 shows an editable field, used for the home page row. Any other
				// value shows read-only content text with the forward arrow, used for the user
				// agent row.
				if (item.getDisplayType() == 0) {
					final ViewHolder currentViewHolder = holder;
					holder.gotoButton.setVisibility(View.GONE);
					holder.contentText.setVisibility(View.GONE);
					String content = item.getContent();
					// Empty content hides the editor and clear button entirely.
					if (!TextUtils.isEmpty(content)) {
						holder.contentEdit.setVisibility(View.VISIBLE);
						holder.contentEdit.setText(content);
						if( item.getContentColor() != 0){
							holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(),item.getContentColor() ,getTheme()));
						}else{
							holder.contentEdit.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
						}
						holder.clearButton.setVisibility(View.GONE);
						holder.contentEdit.setEnabled(true);

						// Without text the field keeps a 10 dp right margin; the watcher below
						// widens it to 36 dp once text exists, leaving room for the clear button.
						ViewGroup.MarginLayoutParams params1 = (RelativeLayout.LayoutParams) holder.contentEdit.getLayoutParams();
						params1.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
						holder.contentEdit.setLayoutParams(params1);

						holder.contentEdit.setOnEditorActionListener((v, actionId, event) -> onUrlEditorAction(currentViewHolder, currentItem, position, v, actionId, event));
						holder.contentEdit.setOnKeyListener((v, keyCode, event) -> onUrlKey(currentViewHolder, currentItem, position, v, keyCode, event));
						// This listener replaces the one set two lines above. The
						// non-short-circuit & runs onUrlEditorAction, which stores the raw text,
						// and then onUrlEditorDone. That second handler keeps the text only if
						// AppUtils.isValidUrl accepts it, and otherwise stores and shows the
						// default, so its result is what stays saved.
						holder.contentEdit.setOnEditorActionListener((v, actionId, event) -> onUrlEditorAction(currentViewHolder, currentItem, position, v, actionId, event) & onUrlEditorDone(currentViewHolder, currentItem, position, v, actionId, event));

						final TextWatcher mTextWatcher = new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {}

							@Override
							public void afterTextChanged(Editable s) {
								ViewGroup.MarginLayoutParams params1 = (RelativeLayout.LayoutParams) currentViewHolder.contentEdit.getLayoutParams();
								if (currentViewHolder.contentEdit.getText().toString().length() > 0) {
									currentViewHolder.clearButton.setVisibility(View.VISIBLE);
									params1.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.margin_36dp), 0);
								} else {
									currentViewHolder.clearButton.setVisibility(View.GONE);
									params1.setMargins(0, 0, context.getResources().getDimensionPixelSize(R.dimen.margin_10dp), 0);
								}
								currentViewHolder.contentEdit.setLayoutParams(params1);
							}
						};
						// The recycled EditText would otherwise gain one more watcher on every
						// rebind, so the previous one is removed before the new one is stored and
						// added.
						if (currentViewHolder.textWatcher != null) {
							holder.contentEdit.removeTextChangedListener(currentViewHolder.textWatcher);
						}
						currentViewHolder.textWatcher = mTextWatcher;
						holder.contentEdit.addTextChangedListener(mTextWatcher);

						// Emptying the text fires the watcher, which hides the clear button and
						// restores the 10 dp margin.
						holder.clearButton.setOnClickListener((v) -> clearUrlText(currentViewHolder,v));

					} else {
						holder.contentEdit.setVisibility(View.GONE);
						holder.clearButton.setVisibility(View.GONE);
					}
				} else {
					holder.gotoButton.setVisibility(View.VISIBLE);
					holder.contentEdit.setVisibility(View.GONE);
					holder.clearButton.setVisibility(View.GONE);
					String content = item.getContent();
					if (!TextUtils.isEmpty(content)) {
						holder.contentText.setVisibility(View.VISIBLE);
						holder.contentText.setText(content);
					} else {
						holder.contentText.setVisibility(View.GONE);
					}
				}
			}
			return view;
		}

		private static void clearUrlText(ViewHolder holder, View v) {
			holder.contentEdit.setText("");
		}

		/**
		 * Consumes every Enter key event after hiding the keyboard; other keys return false and
		 * reach the EditText. Only the home page row (id 8) saves. An invalid entry is replaced in
		 * the field and in preferences by the default URL string before the row refresh is posted.
		 */
		private boolean onUrlKey(ViewHolder holder, SettingItem item, int position, View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				hideSoftKeyboard(holder.contentEdit);
				if(item.getId()== 8){
					if (AppUtils.isValidUrl(holder.contentEdit.getText().toString())) {
						PrefsHelper.putString(context, "MagicalGate", "DefaultUrl", holder.contentEdit.getText().toString());
					} else {
						holder.contentEdit.setText(getString(R.string.label_default_url));
						PrefsHelper.putString(context, "MagicalGate", "DefaultUrl", getString(R.string.label_default_url));
					}
					postRefreshRow(true, position);
				}
				return true;
			}
			return false;
		}

		/**
		 * Treats Done, Go, Next, Search, Send or an Enter key event as completion. Validation then
		 * matches onUrlKey: valid text is stored, invalid text is reset to the default.
		 */
		private boolean onUrlEditorDone(ViewHolder holder, SettingItem item, int position, TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT
					|| actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				hideSoftKeyboard(holder.contentEdit);
				if(item.getId()== 8){
					if (AppUtils.isValidUrl(holder.contentEdit.getText().toString())) {
						PrefsHelper.putString(context, "MagicalGate", "DefaultUrl", holder.contentEdit.getText().toString());
					} else {
						holder.contentEdit.setText(getString(R.string.label_default_url));
						PrefsHelper.putString(context, "MagicalGate", "DefaultUrl", getString(R.string.label_default_url));
					}
					postRefreshRow(true, position);
				}
				return true;
			}
			return false;
		}

		/**
		 * Same completion test as onUrlEditorDone, but it stores the text unvalidated; getView
		 * runs it just before onUrlEditorDone.
		 */
		private boolean onUrlEditorAction(ViewHolder holder, SettingItem item, int position, TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT
					|| actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				hideSoftKeyboard(holder.contentEdit);
				if(item.getId()== 8){
					PrefsHelper.putString(context, "MagicalGate", "DefaultUrl", holder.contentEdit.getText().toString());
					postRefreshRow(true, position);
				}
				return true;
			}
			return false;
		}

		/**
		 * Only ids 12 and 13 map to a preference key; any other id leaves the key empty and stores
		 * nothing. Id 13 also sends a broadcast limited to this package. Updating the item's
		 * switch state keeps a rebind without a rebuild in step with the stored value.
		 */
		private void applySwitch(SettingItem item, boolean checked) {
			if (item == null) {
				return;
			}
			if (item.getEnabled() == 0) {
				return;
			}

			String key = "";
			switch (item.getId()) {
				case 12:
					key = "RememberHistory";
					break;
				case 13:
					key = "WebPageAddShow";
					sendBroadcast(new Intent("com.security.videovault.webpage.addbtn.show").setPackage("com.security.videovault"));
					break;
			}
			if(TextUtils.isEmpty(key)){
				return;
			}
			PrefsHelper.putBoolean(context, "MagicalGate", key,checked);
			item.setSwitchState(checked ? 2 : 1);
		}

		private void onSwitchChanged(SettingItem item, CompoundButton buttonView, boolean isChecked) {
			applySwitch(item, isChecked);
		}

		/**
		 * Id 9 recreates the temporary directories and then clears cookies; id 10 clears history
		 * in MediaDatabase. Each shows a confirmation toast. Every other row goes to
		 * onSettingClick.
		 */
		private void onItemClick(SettingItem item, View view) {
			if( item.getId() == 9 ){
				FileStorage.getInstance(context).clearTempDirs();
				FileStorage.getInstance(context).createTempDirs();
				clearCookies(context);
			}else if( item.getId() == 10){
				clearHistory();
			}else {
				onSettingClick(item);
			}
		}

		/**
		 * Only the user agent row (id 11) acts here, by calling forwardActivityResult; the home
		 * page row is edited in place, so id 8 does nothing.
		 */
		private void onSettingClick(SettingItem item){
			if (item == null) {
				return;
			}
			if( item.getEnabled() == 0){
				return;
			}
			if( item.getId() < 0){
				return;
			}

			switch (item.getId()) {
				case 8:
					break;
				case 11:
					forwardActivityResult(28746, null, true);
					break;
				default:
					break;
			}
		}

		@SuppressWarnings("deprecation")
		private void clearCookies(Context context) {
			if (Build.VERSION.SDK_INT >= 22) {
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
				cookieSyncManager.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncManager.stopSync();
				cookieSyncManager.sync();
			}
			AppUtils.showToastAtOffset(context, getString(R.string.label_ok), 200);
		}

		private void clearHistory() {
			MediaDatabase.getInstance(context).clearHistory();
			AppUtils.showToastAtOffset(context, getString(R.string.label_ok), 200);
		}
	}

	private ArrayList<SettingItem> getItems() {
		return items;
	}

	/**
	 * Used by the broadcast receiver, together with rebuildItems, to rebuild the list and redraw
	 * it.
	 */
	private void refreshAdapter() {
		updateAdapter();
	}

	private void rebuildItems() {
		buildItems();
	}

	/**
	 * Cached child views of one row, stored in the row's tag; textWatcher holds the watcher
	 * currently attached to contentEdit so the next bind can remove it.
	 */
	private static class ViewHolder {
		RelativeLayout itemLayout;
		TextView titleView;
		EditText contentEdit;
		RecycleExceptionImageView clearButton;
		RecycleExceptionImageView gotoButton;
		TextView contentText;
		IOSSwitchButton switchButton;
		View dividerTop;
		View dividerBottom;
		View badgeView;
		TextWatcher textWatcher;
	}
}
