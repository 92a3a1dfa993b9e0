package app.media2;

import java.util.ArrayList;

import model.MediaItem;

/**
 * MediaItem store holds the shared list of media items so that other activities can get it.
 * This class is a singleton.
 */
public class MediaItemStore {

	private static MediaItemStore instance;
	private ArrayList<MediaItem> items;

	private MediaItemStore() {
		items = new ArrayList<>();
	}

	/**
	 * Created on the first call and kept for the process.
	 */
	public static MediaItemStore getInstance() {
		if (instance == null) {
			instance = new MediaItemStore();
		}
		return instance;
	}

	/**
	 * Adds the item, or replaces the stored item with the same id.
	 * 
	 * @param item
	 */
	public void putItem(MediaItem item) {
		if (item == null) {
			return;
		}
		if (items == null) {
			items = new ArrayList<>();
		}
		// Ids match ignoring case; a matching item is replaced in place, keeping its position.
		ArrayList<MediaItem> mediaItems = new ArrayList<>(items);
		int matchId = -1;
		for (int index = 0; index < mediaItems.size(); index++) {
			if (mediaItems.get(index).getHid().equalsIgnoreCase(item.getHid())) {
				matchId = index;
				break;
			}
		}
		if (matchId == -1) {
			items.add(item);
		} else {
			items.set(matchId, item);
		}
	}

	public void clearItems() {
		items.clear();
	}

	/**
	 * Returns the stored items.
	 * 
	 * @return mediaItems.
	 */
	public ArrayList<MediaItem> getItems() {
		// Returns the live list, so changes by the caller change the store.
		return items;
	}

	/**
	 * Returns the stored items.
	 * @return
	 */
	public ArrayList<MediaItem> getAllItems() {
		return items;
	}

	/**
	 * Checks whether an item is already present in the list.
	 * 
	 * @param item
	 * @return
	 */
	public boolean containsItem(MediaItem item) {
		if (item == null) {
			return false;
		}

		boolean result = false;

		if (items != null && items.size() > 0) {
			for (MediaItem i : items) {
				if (i.getHid().equalsIgnoreCase(item.getHid())) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Removes an item from the list.
	 * 
	 * @param item
	 */
	public void removeItem(MediaItem item) {
		if (item == null) {
			return;
		}

		if (items != null && items.size() > 0) {
			// Iterates a copy so removing from items does not break the loop; all matching entries
			// are removed.
			ArrayList<MediaItem> temp = new ArrayList<>(items);
			for (MediaItem i : temp) {
				if (i.getHid().equalsIgnoreCase(item.getHid())) {
					items.remove(i);
				}
			}
		}
	}

	public void setItems(ArrayList<MediaItem> mediaItems) {
		// Copies the argument, so later changes to it do not reach the store. A null argument
		// throws.
		items = new ArrayList<>(mediaItems);
	}
}
