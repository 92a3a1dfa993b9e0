/*
 * Lets the user pick a browser user agent from five fixed labels, with the choice saved under
 * UserAgent shown by a visible check mark. Choosing another of the first four entries saves its
 * index, broadcasts the change to the app's own package and closes the screen. Choosing the last
 * entry forwards to the custom user agent screen instead, without saving an index.
 */
package com.security.videovault.activity.setting;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.security.videovault.R;

import java.util.ArrayList;

import app.base.BaseActivity;

import app.media2.ImageUtils;
import app.media2.PrefsHelper;

public class SettingUserAgentActivity extends BaseActivity
{
	/**
	 * Read once from the UserAgent preference with default 0; taps never change it because they
	 * close or leave the screen.
	 */
	private int selectedIndex;
	private final ArrayList<String> userAgents = new ArrayList<>();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_setting_user_agent );

		this.initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void initViews()
	{
		this.selectedIndex = PrefsHelper.getInt2( this.context, "MagicalGate", "UserAgent", 0 );

		// List order is the saved index, 0 for default through 4 for custom, so reordering these
		// lines changes what stored values mean.
		this.userAgents.add( this.getString( R.string.label_setting_user_agent_default ) );
		this.userAgents.add( this.getString( R.string.label_setting_user_agent_standard ) );
		this.userAgents.add( this.getString( R.string.label_setting_user_agent_firefox ) );
		this.userAgents.add( this.getString( R.string.label_setting_user_agent_chrome_pc ) );
		this.userAgents.add( this.getString( R.string.label_setting_user_agent_custom ) );

		ListView lvUserAgent = this.findViewById( R.id.lv_user_agent );

		lvUserAgent.setOnItemClickListener( (parent, view, position, id) -> {

			this.onUserAgentSelected( parent, view, position, id );
		} );

		UserAgentAdapter userAgentAdapter = new UserAgentAdapter();

		lvUserAgent.setAdapter( userAgentAdapter );

		navBar.setTitle( this.getString( R.string.label_setting_user_agent ) );

		navBar.leftButton.setVisibility( View.INVISIBLE );
		navBar.rightButton.setVisibility( View.GONE );
	}

	private void onUserAgentSelected( AdapterView<?> parent, View view, int position, long id )
	{
		if( position < 0 || position >= this.userAgents.size() )
		{
			return;
		}

		// The last entry opens the custom user agent screen
		if( position == 4 )
		{
			// Passes the code 28747 to forwardActivityResult; no index is saved on this path.
			this.forwardActivityResult( 28747, null, true );
			return;
		}

		// Re-picking the current entry closes the screen without saving or broadcasting.
		if( this.selectedIndex != position )
		{
			PrefsHelper.putInt( this.context, "MagicalGate", "UserAgent", position );
			// setPackage limits delivery to receivers in the app's own package.
			this.context.sendBroadcast( new Intent( "com.security.videovault.setting.user.agent" ).setPackage( "com.security.videovault" ) );
		}

		this.forwardFinish( true );
	}

	public class UserAgentAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;

		UserAgentAdapter()
		{
			this.inflater = (LayoutInflater) SettingUserAgentActivity.this.getSystemService( Service.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public int getCount()
		{
			return SettingUserAgentActivity.this.userAgents.size();
		}

		@Override
		public Object getItem( final int index )
		{
			return SettingUserAgentActivity.this.userAgents.get( index );
		}

		@Override
		public long getItemId( final int position )
		{
			return position;
		}

		@Override
		public View getView( final int position, View convertView, final ViewGroup parent )
		{
			String userAgent = null;
			// An out-of-range position leaves userAgent null, and the view is returned unfilled.
			if( position >= 0 && position < SettingUserAgentActivity.this.userAgents.size() )
			{
				userAgent = SettingUserAgentActivity.this.userAgents.get( position );
			}

			UserAgentViewHolder holder;
			if( convertView == null )
			{
				holder = new UserAgentViewHolder();
				convertView = this.inflater.inflate( R.layout.layout_setting_concurrent_download, parent, false );

				holder.title = (TextView) convertView.findViewById( R.id.tv_title );

				holder.check = (ImageView) convertView.findViewById( R.id.iv_check );
				holder.check.setImageBitmap( ImageUtils.loadMutableResource( SettingUserAgentActivity.this.context, R.drawable.btn_item_checked ) );

				convertView.setTag( holder );
			}
			else
			{
				holder = (UserAgentViewHolder) convertView.getTag();
			}

			if( holder == null )
			{
				return convertView;
			}

			if( userAgent == null )
			{
				return convertView;
			}

			holder.title.setText( userAgent );
			// Hidden first and shown only for the selected row, so a recycled view never keeps
			// another row's check mark.
			holder.check.setVisibility( View.GONE );

			if( SettingUserAgentActivity.this.selectedIndex == position )
			{
				holder.check.setVisibility( View.VISIBLE );
			}

			return convertView;
		}
	}

	private static class UserAgentViewHolder
	{
		TextView title;
		ImageView check;
	}
}
