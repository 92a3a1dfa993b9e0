/*
 * Lets the user pick where downloads are stored: the app's external directory, plus the secondary
 * storage path when one exists. Each entry is a label and path pair, and the index saved under
 * DownloadPath marks the checked row. Picking a different row saves the index, creates the storage
 * directories and broadcasts the change to the app's own package. It is refused while downloads
 * are still queued. In every other case the screen then closes.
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
import com.security.videovault.activity.navigation.FrameTabActivity;
import com.security.videovault.download.ClaDownloadTaskManager;

import app.base.BaseActivity;

import app.media2.FileStorage;
import app.media2.ImageUtils;
import app.media2.PrefsHelper;

public class SettingStorageLocationActivity extends BaseActivity
{
	/**
	 * Index into locations of the checked row; read once in initViews and never changed by taps,
	 * since a tap closes the screen.
	 */
	private int selectedIndex;
	/**
	 * Each entry is {label, path}; getView shows element 0 as the title and element 1 as the
	 * location.
	 */
	private String[][] locations;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.activity_setting_storage_location );

		this.initViews();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private void initViews()
	{
		if( FileStorage.getInstance( this.context ).hasSecondaryStorage() )
		{
			this.locations = new String[2][2];
			this.locations[0] = new String[]{ this.getString( R.string.label_setting_contents_path_gallery ), FileStorage.getInstance( this.context ).getExternalAppDir() };
			this.locations[1] = new String[]{ this.getString( R.string.label_setting_contents_path_sdcard ), FileStorage.getInstance( this.context ).getSecondaryStoragePath() };

			// The saved index is only read when a second location exists; otherwise the single row
			// is forced to 0 whatever the preference holds.
			this.selectedIndex = PrefsHelper.getInt2( this.context, "MagicalGate", "DownloadPath", 0 );
		}
		else
		{
			this.locations = new String[1][2];
			this.locations[0] = new String[]{ this.getString( R.string.label_setting_contents_path_gallery ), FileStorage.getInstance( this.context ).getExternalAppDir() };

			this.selectedIndex = 0;
		}

		ListView lvStorage = this.findViewById( R.id.lv_storage_location );

		lvStorage.setOnItemClickListener( (parent, view, position, id) -> {

			this.onLocationSelected( parent, view, position, id );
		} );

		StorageLocationAdapter storageLocationAdapter = new StorageLocationAdapter();

		lvStorage.setAdapter( storageLocationAdapter );

		navBar.setTitle( this.getString( R.string.label_setting_download_path ) );

		navBar.leftButton.setVisibility( View.INVISIBLE );
		navBar.rightButton.setVisibility( View.GONE );
	}

	private void onLocationSelected( AdapterView<?> parent, View view, int position, long id )
	{
		if( position < 0 || position >= locations.length )
		{
			return;
		}

		// Picking the already selected row skips saving and broadcasting and just closes.
		if( this.selectedIndex != position )
		{
			// Switching location is refused while downloads are pending
			ClaDownloadTaskManager downloadManager = FrameTabActivity.downloadManager;
			// A null manager counts as no pending downloads.
			if( downloadManager != null && !downloadManager.isTaskListEmpty() )
			{
				this.showMessageDialog( this.getString( R.string.label_notification ), this.getString( R.string.message_setting_storage_location_alert ), true );
				return;
			}

			FileStorage.getInstance( this.context ).createDirectories();

			PrefsHelper.putInt( this.context, "MagicalGate", "DownloadPath", position );
			// setPackage limits delivery to receivers in the app's own package.
			this.context.sendBroadcast( new Intent( "com.security.videovault.setting.storage.location" ).setPackage( "com.security.videovault" ) );
		}

		this.forwardFinish( true );
	}

	public class StorageLocationAdapter extends BaseAdapter
	{
		private final LayoutInflater inflater;

		StorageLocationAdapter()
		{
			this.inflater = (LayoutInflater) SettingStorageLocationActivity.this.getSystemService( Service.LAYOUT_INFLATER_SERVICE );
		}

		@Override
		public int getCount()
		{
			return SettingStorageLocationActivity.this.locations.length;
		}

		@Override
		public Object getItem( final int index )
		{
			return SettingStorageLocationActivity.this.locations[index];
		}

		@Override
		public long getItemId( final int position )
		{
			return position;
		}

		@Override
		public View getView( final int position, View convertView, final ViewGroup parent )
		{
			String[] location = null;
			// An out-of-range position leaves location null, and the view is returned unfilled.
			if( position >= 0 && position < SettingStorageLocationActivity.this.locations.length )
			{
				location = SettingStorageLocationActivity.this.locations[position];
			}

			StorageLocationViewHolder holder;
			if( convertView == null )
			{
				holder = new StorageLocationViewHolder();
				convertView = this.inflater.inflate( R.layout.layout_setting_file_storage_location, parent, false );

				holder.title = (TextView) convertView.findViewById( R.id.tv_title );
				holder.location = (TextView) convertView.findViewById( R.id.tv_location );

				holder.check = (ImageView) convertView.findViewById( R.id.iv_check );
				holder.check.setImageBitmap( ImageUtils.loadMutableResource( SettingStorageLocationActivity.this.context, R.drawable.btn_item_nochecked ) );

				convertView.setTag( holder );
			}
			else
			{
				holder = (StorageLocationViewHolder) convertView.getTag();
			}

			if( holder == null )
			{
				return convertView;
			}

			if( location == null )
			{
				return convertView;
			}

			holder.title.setText( location[0] );
			holder.location.setText( location[1] );

			// Only the row at selectedIndex gets the checked image; every other row is set back to
			// unchecked, which also clears recycled views.
			if( SettingStorageLocationActivity.this.selectedIndex == position )
			{
				holder.check.setImageBitmap( ImageUtils.loadMutableResource( SettingStorageLocationActivity.this.context, R.drawable.btn_item_checked ) );
			}
			else
			{
				holder.check.setImageBitmap( ImageUtils.loadMutableResource( SettingStorageLocationActivity.this.context, R.drawable.btn_item_nochecked ) );
			}

			return convertView;
		}
	}

	private static class StorageLocationViewHolder
	{
		TextView title;
		TextView location;
		ImageView check;
	}
}
