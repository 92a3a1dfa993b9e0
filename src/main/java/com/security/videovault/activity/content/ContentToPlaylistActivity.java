/*
 * Adds the media items passed in the launching intent to a playlist the user picks from a list or
 * creates by typing a name, then closes. Typing a name clears any row selection, and tapping a row
 * clears the name, so only one target is chosen at a time. Saving takes either the row whose
 * select state is 1 or a new playlist stored in MediaDatabase. It then runs AddToPlaylistTask in
 * the background, which finishes the activity when it completes or is cancelled.
 */
package com.security.videovault.activity.content;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.security.videovault.R;

import java.util.ArrayList;

import app.base.BaseActivity;
import compat.ColorCompat;
import app.data.MediaDatabase;
import app.media2.AppUtils;
import app.media2.ImageUtils;
import model.MediaItem;
import model.Playlist;

public class ContentToPlaylistActivity extends BaseActivity
{
	private EditText					playlistNameEdit;
	private ListView					playlistListView	= null;
	private PlaylistAdapter				playlistAdapter;
	/**
	 * Replaced as a whole by loadPlaylists. The adapter reads this field through the outer
	 * instance, so it always sees the current list.
	 */
	private ArrayList<Playlist>			playlists			= new ArrayList<Playlist>();
	/**
	 * Filled from the "SelectedContents" intent extra and later passed to the database by
	 * AddToPlaylistTask.
	 */
	private ArrayList<MediaItem>		selectedContents	= new ArrayList<MediaItem>();
	private ImageView					selectImageView;
	/**
	 * Only ever set to true, by typing a name or tapping a row. Clearing the name disables the
	 * save button but leaves this flag set.
	 */
	private boolean						hasSelection		= false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contenttoplaylist);

		this.initViews();
	}

	private void initViews()
	{
		// With no intent there is nothing to add, so the screen finishes at once.
		Intent intent = getIntent();
		if (intent == null)
		{
			this.forwardFinish(false);
			return;
		}

		this.selectedContents = intent.getParcelableArrayListExtra("SelectedContents");

		// edit name
		this.playlistNameEdit = (EditText) this.findViewById(R.id.et_playlist_name);
		this.playlistNameEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Both onTextChanged and afterTextChanged call updateSaveButton, so each edit runs
				// it twice. With non-empty text, every run clears the row selections.
				updateSaveButton(s.toString().length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				String str = s.toString();
				updateSaveButton(str.length() > 0);
			}
		});

		this.playlistNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				return onNameEditorAction(textView, actionId, keyEvent);
			}
		});

		// The 200 ms delay lets the field be attached and laid out before tapNameField sends its
		// synthetic tap.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				tapNameField();

			}
		}, 200);
		this.selectImageView = (ImageView) this.findViewById(R.id.iv_select);
		this.selectImageView.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));

		// list
		this.playlistListView = (ListView) this.findViewById(R.id.lv_playlist);
		// Loads the playlists and installs a fresh adapter before the navigation bar is
		// configured.
		this.reloadPlaylists();

		// init
		this.navBar.leftButton.setVisibility(View.INVISIBLE);
		this.navBar.rightButton.setVisibility(View.VISIBLE);
		this.navBar.titleView.setText(this.getString(R.string.label_select_playlist));
		this.navBar.rightButton.setText(this.getString(R.string.label_save));

		this.navBar.rightButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSaveClicked(v);
			}
		});
	}

	/**
	 * True means a typed name is the target: the button is enabled, the name row's icon is
	 * checked, and list selections are cleared so that the name takes precedence. False greys out
	 * the button and unchecks the icon.
	 */
	private void updateSaveButton(boolean bState)
	{
		if (bState)
		{
			this.navBar.rightButton.setEnabled(true);
			this.navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, this.getTheme()));
			this.selectImageView.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked));

			this.clearSelections();
			this.refreshAdapter();
			this.hasSelection = true;
		}
		else
		{
			this.navBar.rightButton.setEnabled(false);
			this.navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.COLOR_FFc7c7cc, this.getTheme()));
			this.selectImageView.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));
		}
	}

	private boolean onNameEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	{
		// Any of these IME actions, or Enter, hides the keyboard. Returning true consumes the
		// event so the editor does no default handling.
		if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_SEARCH
				|| (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			this.hideSoftKeyboard(textView);
			return true;
		}

		return false;
	}

	/**
	 * Sends a down and up touch at (0,0) so the field reacts as if it were tapped and takes focus.
	 */
	private void tapNameField()
	{
		// notify touch to edit text
		this.playlistNameEdit
				.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		this.playlistNameEdit
				.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private void onSaveClicked(View v)
	{
		this.hideSoftKeyboard(v);
		this.saveToPlaylist();
	}

	private void reloadPlaylists()
	{
		this.loadPlaylists();
		this.setupAdapter();
	}

	private void refreshAdapter()
	{
		if (this.playlistAdapter != null)
		{
			this.playlistAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * A non-empty name creates a playlist under the app's current url filter, and the saved object
	 * returned by the database is used. An empty name uses the first row with select state 1. If
	 * no playlist results, nothing is saved and the screen stays open.
	 */
	private void saveToPlaylist()
	{
		if (!this.hasSelection) { return; }

		String name = this.playlistNameEdit.getText().toString();
		Playlist p = null;

		if (TextUtils.isEmpty(name))
		{
			for (Playlist pp : this.playlists)
			{
				if (pp.getSelectState() == 1)
				{
					p = pp;
					break;
				}
			}
		}
		else
		{
			p = new Playlist();
			p.setName(name);
			p.setVault(this.app.getUrlFilter());

			MediaDatabase mediaDB = MediaDatabase.getInstance(context);

			p = mediaDB.savePlaylist(p);
		}

		if (p != null)
			AppUtils.executeAsync(new AddToPlaylistTask(), new Playlist[] { p });
	}

	/**
	 * Shows the playlists as rows with a name, a check icon for select state 1, and a highlight
	 * colour.
	 */
	private class PlaylistAdapter extends BaseAdapter
	{
		private class ViewHolder
		{
			RelativeLayout	itemLayout;
			TextView		nameText;
			ImageView		checkIcon;
		}

		PlaylistAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return ContentToPlaylistActivity.this.playlists.size();
		}

		@Override
		public Object getItem(int position)
		{
			return ContentToPlaylistActivity.this.playlists.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses rows through ViewHolder. A name with contents gets a count suffix, e.g. "Trips"
		 * with 3 items shows "Trips(3)". The name is coloured when the app's last played item's
		 * hid appears in the playlist's content hids; otherwise it is black.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			if (convertView == null)
			{
				LayoutInflater inflater = ((Activity) ContentToPlaylistActivity.this.context).getLayoutInflater();
				convertView = inflater.inflate(R.layout.layout_contenttoplaylist_item, parent, false);

				holder = new ViewHolder();

				holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rlyt_contenttoplaylist_item);
				holder.nameText = (TextView) convertView.findViewById(R.id.tv_playlist_name);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_select);

				// The mark icon is the same on every row, so it is set only once, when the row is
				// inflated.
				ImageView imv = (ImageView)convertView.findViewById(R.id.iv_playlist_mark);
				imv.setImageBitmap(ImageUtils.loadMutableResource(context, 2131231071));
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder == null)
				return convertView;

			int count = ContentToPlaylistActivity.this.playlists.size();

			// Skips binding when the position is beyond the current list, for example after
			// playlists was replaced by a shorter list.
			if (count <= 0 || count <= position)
				return convertView;

			Playlist p = playlists.get(position);

			// Rebinds the listener on every call because a recycled row may have belonged to a
			// different position.
			holder.itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(position, v);
				}
			});

			String name = p.getName();

			if (p.getContentCount() > 0)
			{
				name += "(" + p.getContentCount() + ")";
			}

			holder.nameText.setText(name);

			if (p.getSelectState() == 1)
			{
				holder.checkIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_checked));
			}
			else
			{
				holder.checkIcon.setImageBitmap(ImageUtils.loadMutableResource(context, R.drawable.btn_item_nochecked));
			}

			// With no last played item, or one without a hid, no playlist can contain it, so the
			// name stays black.
			MediaItem med = app.getLastPlayed();

			if (med == null)
			{
				holder.nameText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));

				return convertView;
			}

			String medLinkId = med.getHid();

			if (TextUtils.isEmpty(medLinkId))
			{
				holder.nameText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));

				return convertView;
			}

			{
				// highlight playlists that already contain the current content
				boolean include = false;

				for (String id : p.getContentHids())
				{
					if (medLinkId.equals(id))
					{
						include = true;
						break;
					}
				}

				if (include)
				{
					holder.nameText.setTextColor(ColorCompat.getColor(getResources(), R.color.color_content_selected, getTheme()));
				}
				else
				{
					holder.nameText.setTextColor(ColorCompat.getColor(getResources(), R.color.BLACK, getTheme()));
				}
			}

			return convertView;
		}

		/**
		 * Setting the text to "" fires the text watcher, whose updateSaveButton(false) disables
		 * the button. The enabling lines below must come after that call, or the button would stay
		 * disabled.
		 */
		private void onItemClicked(int position, View v) {
			clearSelections();

			playlistNameEdit.setText("");

			Playlist p = playlists.get(position);

			p.setSelectState(1);

			navBar.rightButton.setEnabled(true);
			navBar.rightButton.setTextColor(ColorCompat.getColor(getResources(), R.color.color_navigation_bar_title, getTheme()));

			hasSelection = true;

			refreshAdapter();
		}
	}

	/**
	 * Resets every row with select state 1 to 0, so that at most one row is marked after a new
	 * choice.
	 */
	private void clearSelections()
	{
		for (Playlist p : this.playlists)
		{
			if (p.getSelectState() == 1)
			{
				p.setSelectState(0);
			}
		}
	}

	private void setupAdapter()
	{
		this.playlistAdapter = new PlaylistAdapter();
		this.playlistListView.setAdapter(this.playlistAdapter);
	}

	/**
	 * Replaces the list object with the database result for the app's current url filter.
	 */
	private void loadPlaylists()
	{
		this.playlists.clear();
		this.playlists = MediaDatabase.getInstance(context).getPlaylists("", app.getUrlFilter());
	}

	private class AddToPlaylistTask extends AsyncTask<Playlist, String, String>
	{

		@Override
		protected String doInBackground(Playlist... playlists)
		{
			MediaDatabase mediaDB = MediaDatabase.getInstance(context);

			// Only the first playlist passed to execute is used.
			mediaDB.addContentsToPlaylist(playlists[0], selectedContents);
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Finishes with true on success and on cancellation alike.
			ContentToPlaylistActivity.this.forwardFinish(true);

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled()
		{
			ContentToPlaylistActivity.this.forwardFinish(true);

			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground and sets state 1 on each selected item
			// before they are handed to the database.
			for (MediaItem m : selectedContents)
			{
				m.setState(1);
			}
		}
	}

}
