/*
 * Shows the security settings as a list of rows: a header, a passcode lock switch, a passcode
 * change row and a theme row. Each resume rebuilds the rows from the lock controller's password
 * state. The adapter is created once and only notified after that. The adapter draws each
 * SettingItem from its id, enabled flag, switch state and display type. It routes row taps and
 * switch flips to handlers that open the passcode, purchase or theme screens. Because rows are
 * rebuilt on every resume, a switch flip that opens another screen shows the real passcode state
 * again when the user comes back.
 */
package com.security.videovault.activity.setting;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.security.videovault.R;
import com.security.videovault.customize.IOSSwitchButton;
import com.security.videovault.customize.RecycleExceptionImageView;
import com.security.videovault.passcode.PasscodeManagePasswordActivity;

import java.util.ArrayList;

import model.SettingItem;

import compat.ColorCompat;

import app.base.BaseActivity;

import app.lock.AppLockManager;

import app.media2.AppUtils;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

public class SettingSecurityActivity extends BaseActivity
{
	private ListView listView = null;

	/**
	 * Row list shared with the adapter, which reads it through the outer instance on every call,
	 * so refilling it and notifying the adapter is enough to redraw.
	 */
	private ArrayList<SettingItem> items = new ArrayList<>();

	private SettingSecurityAdapter adapter = null;
	/**
	 * Handler() binds to the looper of the thread that constructs the activity, so posted reloads
	 * run there and may update the list view.
	 */
	private final Handler uiHandler = new Handler();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_setting_general );

		initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebuilding on every resume picks up passcode changes made on screens opened from this
		// one.
		scheduleReload();
	}

	private void initViews()
	{
		this.listView = (ListView) this.findViewById( R.id.lv_setting );

		navBar.setTitle( this.getString( R.string.label_security ) );

		navBar.leftButton.setVisibility( View.INVISIBLE );
		navBar.rightButton.setVisibility( View.GONE );
	}

	/**
	 * Rows must be rebuilt before the adapter is notified, otherwise the list would redraw stale
	 * data.
	 */
	private void reload()
	{
		this.buildItems();
		this.updateAdapter();
	}

	private void buildItems()
	{
		// Clearing rather than replacing keeps one list instance; the null branch only covers the
		// field having been emptied.
		if( this.items != null )
		{
			this.items.clear();
		}
		else
		{
			this.items = new ArrayList<>();
		}

		// Header row (negative type)
		this.items.add( new SettingItem( -100, "", 0, "", 0, 0 ) );

		// Password presence feeds two rows: the lock row's last argument becomes 2 or 1 and the
		// change row's third argument 1 or 0, so both rows follow the passcode being set or
		// removed.
		boolean passcodeEnabled = AppLockManager.getInstance().getLockController().hasPassword();
		this.items.add( new SettingItem( 2, this.getString( R.string.label_setting_passcode_lock ), 1, "", 0, passcodeEnabled ? 2 : 1 ) );

		this.items.add( new SettingItem( 3, this.getString( R.string.label_setting_passcode_change ), passcodeEnabled ? 1 : 0, "", 1, 0 ) );

		// Id 38 is the value handleItemAction matches to forward to the theme screen.
		this.items.add( new SettingItem( 38, this.getString( R.string.label_setting_theme ), 1, "", 1, 0 ) );
	}

	/**
	 * The adapter is made on the first reload, after items has its rows; later reloads only notify
	 * it because it reads items directly.
	 */
	private void updateAdapter()
	{
		if( this.adapter != null )
		{
			this.adapter.notifyDataSetChanged();
		}
		else
		{
			this.adapter = new SettingSecurityAdapter();

			this.listView.setAdapter( this.adapter );
		}
	}

	protected void scheduleReload()
	{
		// The 1 ms post defers the rebuild until after the current callback returns instead of
		// running it inside onResume.
		this.uiHandler.postDelayed( () -> SettingSecurityActivity.this.reload(), 1L );
	}

	/**
	 * Adapter over the outer items list, using the position as the row id; row views are recycled
	 * through SettingSecurityViewHolder tags.
	 */
	private class SettingSecurityAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;

		SettingSecurityAdapter()
		{
			this.inflater = (LayoutInflater) SettingSecurityActivity.this.getSystemService( Service.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public int getCount()
		{
			return SettingSecurityActivity.this.items.size();
		}

		@Override
		public Object getItem( final int index )
		{
			return SettingSecurityActivity.this.items.get( index );
		}

		@Override
		public long getItemId( final int position )
		{
			return position;
		}

		private void onSwitchChanged( SettingItem element, CompoundButton button, boolean checked )
		{
			this.applySwitchAction( element, checked );
		}

		// Header rows consume clicks without any action
		private static void onRowClick( final View anchor )
		{
		}

		private void onItemClicked( SettingItem element, View anchor )
		{
			this.handleItemAction( element );
		}

		/**
		 * Handles a switch flip; null and disabled rows are ignored. For id 2 the checked value is
		 * not stored: with a license it opens the passcode screen with type 1 when a password
		 * exists and 0 when none does, without one it opens the purchase screen. switchName stays
		 * empty, so the method returns before touching preferences and the row is restored from
		 * the lock controller on the next resume. For id 37 the value is saved as the
		 * BackgroundVaultLock boolean.
		 */
		private void applySwitchAction( final SettingItem element, final boolean isChecked )
		{
			if( element == null )
			{
				return;
			}

			if( element.getEnabled() == 0 )
			{
				return;
			}

			String switchName = "";
			switch( element.getId() )
			{
				case 2:
				{
					if( SettingSecurityActivity.this.app.isLicensePurchased() )
					{
						int passcodeType = AppLockManager.getInstance().getLockController().hasPassword() ? 1 : 0;
						Intent intent = new Intent( SettingSecurityActivity.this.context, PasscodeManagePasswordActivity.class );
						intent.putExtra( "type", passcodeType );
						SettingSecurityActivity.this.startActivity( intent );
					}
					else
					{
						SettingSecurityActivity.this.openPurchaseScreen( 0 );
					}
					break;
				}
				case 37:
				{
					switchName = "BackgroundVaultLock";
					break;
				}
			}

			// Empty means the case already acted or the id has no stored switch.
			if( TextUtils.isEmpty( switchName ) )
			{
				return;
			}

			PrefsHelper.putBoolean( SettingSecurityActivity.this.context, "MagicalGate", switchName, isChecked );

			// Keeps the in-memory row in step with the saved value, 2 for checked and 1 for
			// unchecked, until the next rebuild replaces it.
			int nextState = isChecked ? 2 : 1;
			element.setSwitchState( nextState );
		}

		/**
		 * Handles a tap on a row; null, disabled and header rows (negative id) do nothing. Id 3
		 * opens the passcode screen in type 2 with the prompt to enter the old passcode. Id 38
		 * passes the code 28756 to forwardActivityResult.
		 */
		private void handleItemAction( final SettingItem item )
		{
			if( item == null )
			{
				return;
			}

			if( item.getEnabled() == 0 )
			{
				return;
			}

			if( item.getId() < 0 )
			{
				return;
			}

			switch( item.getId() )
			{
				case 3:
				{
					Intent intent = new Intent( SettingSecurityActivity.this.context, PasscodeManagePasswordActivity.class );
					intent.putExtra( "type", 2 );
					intent.putExtra( "message", SettingSecurityActivity.this.getString( R.string.passcode_enter_old_passcode ) );
					SettingSecurityActivity.this.startActivity( intent );
					break;
				}
				case 38:
				{
					SettingSecurityActivity.this.forwardActivityResult( 28756, null, true );
					break;
				}
			}
		}

		@Override
		public View getView( final int position, View convertView, final ViewGroup parent )
		{
			final SettingItem element;
			// An out-of-range position yields a null element; a view is still inflated or reused
			// so the list always gets a non-null view.
			if( SettingSecurityActivity.this.items != null && (position >= 0 && position < SettingSecurityActivity.this.items.size()) )
			{
				element = SettingSecurityActivity.this.items.get( position );
			}
			else
			{
				element = null;
			}

			SettingSecurityViewHolder holder;
			// First use of a view: inflate it and cache each child in a holder stored as the tag,
			// so recycled views skip findViewById.
			if( convertView == null )
			{
				holder = new SettingSecurityViewHolder();
				convertView = this.inflater.inflate( R.layout.layout_setting_child_item, parent, false );

				holder.layout = (RelativeLayout) convertView.findViewById( R.id.rlyt_setting_item );

				holder.title = (TextView) convertView.findViewById( R.id.tv_setting_title );
				holder.content = (EditText) convertView.findViewById( R.id.et_setting_content );
				holder.clearButton = (RecycleExceptionImageView) convertView.findViewById( R.id.iv_clear );

				holder.gotoIcon = (RecycleExceptionImageView) convertView.findViewById( R.id.iv_setting_goto1 );
				holder.gotoIcon.setImageBitmap( ImageUtils.loadMutableResource( SettingSecurityActivity.this.context, R.drawable.forward_small_normal ) );

				holder.contentText = (TextView) convertView.findViewById( R.id.tv_setting_content );

				holder.toggle = (IOSSwitchButton) convertView.findViewById( R.id.btn_switch_enable_disable );
				holder.toggle.loadBitmaps( SettingSecurityActivity.this.context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed );

				holder.topDivider = convertView.findViewById( R.id.v_divider_top );
				holder.bottomDivider = convertView.findViewById( R.id.v_divider_bottom );

				holder.badge = convertView.findViewById( R.id.tv_setting_badge );

				convertView.setTag( holder );
			}
			else
			{
				holder = (SettingSecurityViewHolder) convertView.getTag();
				holder.toggle.loadBitmaps( SettingSecurityActivity.this.context, R.drawable.switch_btn_bg_green, R.drawable.switch_btn_bg_white, R.drawable.switch_btn_normal, R.drawable.switch_btn_pressed );
			}

			if( element == null )
			{
				return convertView;
			}

			// Header rows get a grey background, both dividers, no content widgets and a tap
			// listener that does nothing, then return before the normal-row styling.
			if( element.getId() < 0 )
			{
				holder.layout.setBackgroundColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.COLOR_FFefeff4, SettingSecurityActivity.this.getTheme() ) );
				holder.title.setText( element.getTitle() );
				holder.title.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.COLOR_FF6d6d72, SettingSecurityActivity.this.getTheme() ) );
				holder.title.setPadding( AppUtils.dpToPx( SettingSecurityActivity.this.context, 10.0f ), AppUtils.dpToPx( SettingSecurityActivity.this.context, 10.0f ), 0, AppUtils.dpToPx( SettingSecurityActivity.this.context, 10.0f ) );

				holder.content.setVisibility( View.GONE );

				holder.gotoIcon.setVisibility( View.GONE );

				holder.contentText.setVisibility( View.GONE );

				holder.toggle.setVisibility( View.GONE );

				holder.topDivider.setVisibility( View.VISIBLE );
				holder.topDivider.setBackgroundColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.COLOR_FFc7c7cc, SettingSecurityActivity.this.getTheme() ) );

				holder.bottomDivider.setVisibility( View.VISIBLE );
				holder.badge.setVisibility( View.INVISIBLE );
				holder.bottomDivider.setBackgroundColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.COLOR_FFc7c7cc, SettingSecurityActivity.this.getTheme() ) );

				RelativeLayout.LayoutParams params;
				params = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
				// Margins are reset explicitly because a recycled view may still carry the 20dp
				// inset set for normal rows.
				params.setMargins( 0, 0, 0, 0 );
				holder.bottomDivider.setLayoutParams( params );

				holder.layout.setOnClickListener( SettingSecurityAdapter::onRowClick );

				return convertView;
			}

			// Disabled rows get grey text and a disabled switch with no badge. Enabled rows use
			// the row's content colour when non-zero, else black, and show the badge only when
			// getBadge returns 1.
			if( element.getEnabled() == 0 )
			{
				holder.title.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.COLOR_FF6d6d72, SettingSecurityActivity.this.getTheme() ) );
				holder.contentText.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.COLOR_FF6d6d72, SettingSecurityActivity.this.getTheme() ) );
				holder.toggle.setEnabled( false );
				holder.badge.setVisibility( View.INVISIBLE );
			}
			else
			{
				if( element.getContentColor() != 0 )
				{
					holder.contentText.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), element.getContentColor(), SettingSecurityActivity.this.getTheme() ) );
				}
				else
				{
					holder.contentText.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.BLACK, SettingSecurityActivity.this.getTheme() ) );
				}
				if( element.getBadge() == 1 )
				{
					holder.badge.setVisibility( View.VISIBLE );
				}
				else
				{
					holder.badge.setVisibility( View.INVISIBLE );
				}

				holder.title.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.BLACK, SettingSecurityActivity.this.getTheme() ) );
				holder.toggle.setEnabled( true );
			}

			// Each property the header branch changes is set back here, since a recycled header
			// view can be reused for a normal row.
			holder.layout.setBackgroundColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.transparent, SettingSecurityActivity.this.getTheme() ) );
			holder.title.setText( element.getTitle() );
			holder.title.setPadding( AppUtils.dpToPx( SettingSecurityActivity.this.context, 20.0f ), AppUtils.dpToPx( SettingSecurityActivity.this.context, 10.0f ), 0, AppUtils.dpToPx( SettingSecurityActivity.this.context, 10.0f ) );
			holder.content.setVisibility( View.VISIBLE );
			holder.gotoIcon.setVisibility( View.VISIBLE );
			holder.contentText.setVisibility( View.VISIBLE );
			holder.toggle.setVisibility( View.VISIBLE );
			holder.topDivider.setVisibility( View.GONE );
			holder.bottomDivider.setVisibility( View.VISIBLE );

			RelativeLayout.LayoutParams params;
			params = (RelativeLayout.LayoutParams) holder.bottomDivider.getLayoutParams();
			params.setMargins( AppUtils.dpToPx( SettingSecurityActivity.this.context, 20.0f ), 0, 0, 0 );
			holder.bottomDivider.setLayoutParams( params );

			// A positive switch state means the row shows a switch
			if( element.getSwitchState() > 0 )
			{
				// Only rows with a positive switch state get a listener, and flips go through
				// applySwitchAction.
				holder.toggle.setOnCheckedChangeListener( ( buttonView, isChecked ) -> {

					this.onSwitchChanged( element, buttonView, isChecked );
				} );
			}

			holder.layout.setOnClickListener( (v) -> {
				this.onItemClicked( element, v );
			} );

			// Switch state picks the layout: 0 hides the toggle and falls through to the display
			// type. 1 and 2 show only the title and the toggle, unchecked or checked, and return
			// early.
			switch( element.getSwitchState() )
			{
				case 0:
				{
					holder.toggle.setVisibility( View.GONE );
					break;
				}
				case 1:
				{
					holder.content.setVisibility( View.GONE );
					holder.gotoIcon.setVisibility( View.GONE );
					holder.contentText.setVisibility( View.GONE );
					holder.toggle.setVisibility( View.VISIBLE );
					holder.toggle.setChecked( false );
					return convertView;
				}
				case 2:
				{
					holder.content.setVisibility( View.GONE );
					holder.gotoIcon.setVisibility( View.GONE );
					holder.contentText.setVisibility( View.GONE );
					holder.toggle.setVisibility( View.VISIBLE );
					holder.toggle.setChecked( true );
					return convertView;
				}
			}

			// Display type 0 shows the editable content field with a 10dp right margin when
			// content is non-empty; any other type shows the forward arrow and the content as
			// plain text.
			if( element.getDisplayType() == 0 )
			{
				holder.gotoIcon.setVisibility( View.GONE );
				holder.contentText.setVisibility( View.GONE );

				String content = element.getContent();
				if( !TextUtils.isEmpty( content ) )
				{
					holder.content.setVisibility( View.VISIBLE );
					holder.content.setText( content );
					if( element.getContentColor() != 0 )
					{
						holder.content.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), element.getContentColor(), SettingSecurityActivity.this.getTheme() ) );
					}
					else
					{
						holder.content.setTextColor( ColorCompat.getColor( SettingSecurityActivity.this.getResources(), R.color.BLACK, SettingSecurityActivity.this.getTheme() ) );
					}
					holder.content.setEnabled( true );

					params = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
					params.setMargins( 0, 0, SettingSecurityActivity.this.context.getResources().getDimensionPixelSize( R.dimen.margin_10dp ), 0 );
					holder.content.setLayoutParams( params );
				}
				else
				{
					holder.content.setVisibility( View.GONE );
				}
			}
			else
			{
				holder.gotoIcon.setVisibility( View.VISIBLE );
				holder.content.setVisibility( View.GONE );

				String content = element.getContent();
				if( !TextUtils.isEmpty( content ) )
				{
					holder.contentText.setVisibility( View.VISIBLE );
					holder.contentText.setText( content );
				}
				else
				{
					holder.contentText.setVisibility( View.GONE );
				}
			}

			return convertView;
		}
	}

	/**
	 * Caches the child views of one row layout and is stored as that row view's tag.
	 */
	private static class SettingSecurityViewHolder
	{
		RelativeLayout layout;
		TextView title;
		EditText content;
		RecycleExceptionImageView clearButton;
		RecycleExceptionImageView gotoIcon;
		TextView contentText;
		IOSSwitchButton toggle;
		View topDivider;
		View bottomDivider;
		View badge;
	}
}
