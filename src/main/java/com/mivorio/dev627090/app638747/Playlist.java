package com.mivorio.dev627090.app638747;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current index, -1 for none) and the shuffle and repeat modes.
 * Lists come from a PlaylistExpander (resources or expansion) or a PlaylistFile (a saved list).
 * The item list is replaced, never changed in place, so readers on other threads see a whole list.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the list moves on: a user's next, or the end of a track. */
	public enum PlaylistTrigger { MANUAL, AUTOMATIC }

	/** How the list is filled; set on every expander. */
	public enum PlaylistFillMode { AUTOMATIC }

	public String id;
	public String title;
	/** The asset folder of the ASSET tracks (the expander key). */
	public String folder;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private volatile List<AudioItem> items = Collections.emptyList();
	private volatile int currentIndex = -1;

	Playlist() {
	}

	/** Whether any entry of the arrays must be expanded (fetched) before it gives tracks. */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		for (String type : context.getResources().getStringArray(trackTypesResId)) {
			if ("podcast".equals(type)) {
				return true;
			}
		}
		return false;
	}

	/** Called before a sync with the service's list; there is nothing to prepare. */
	public static void reset() {
	}

	public int size() {
		return items.size();
	}

	/** The item at i, or null when i is out of range. */
	public AudioItem getItem(int i) {
		List<AudioItem> list = items;
		return i >= 0 && i < list.size() ? list.get(i) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Moves the cursor only; -1 clears it, and any other index out of range is ignored. */
	public synchronized void setCurrentIndex(int i) {
		if (i == -1 || isValidIndex(i)) {
			currentIndex = i;
		}
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	/** Steps back; only ALL_TRACKS wraps from the first track to the last. */
	public synchronized boolean previous() {
		int count = items.size();
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		if (count > 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = count - 1;
			return true;
		}
		return false;
	}

	/**
	 * Steps on. The end of a track stays on it under ONE_TRACK, while a user's next moves on; only
	 * ALL_TRACKS wraps from the last track to the first.
	 */
	public synchronized boolean advance(PlaylistTrigger trigger) {
		int count = items.size();
		if (trigger == PlaylistTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (currentIndex + 1 < count) {
			currentIndex++;
			return true;
		}
		if (count > 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Puts the items in a new random order; the current item stays current. */
	public synchronized void shuffle() {
		AudioItem current = getCurrentItem();
		List<AudioItem> list = new ArrayList<AudioItem>(items);
		Collections.shuffle(list);
		items = Collections.unmodifiableList(list);
		if (current != null) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i) == current) {
					currentIndex = i;
					break;
				}
			}
		}
	}

	/** The index of the first item that is the same track as item, or -1. */
	public int indexOf(AudioItem item) {
		List<AudioItem> list = items;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		List<AudioItem> list = items;
		for (int i = 0; i < list.size(); i++) {
			if (TextUtils.equals(list.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The cache key of item i, or null when i is out of range. */
	public String getUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	/** The same logical playlist (same id), not necessarily the same object. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** This very object. */
	public boolean isEqualTo(Object other) {
		return other == this;
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null) {
			return false;
		}
		List<AudioItem> mine = items;
		List<AudioItem> theirs = other.items;
		if (mine.size() != theirs.size()) {
			return false;
		}
		for (int i = 0; i < mine.size(); i++) {
			if (!mine.get(i).isSameAs(theirs.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist: from the four track arrays of a screen (withResources), or by expanding
	 * them on a worker thread, where each podcast entry is fetched as an RSS 2.0 feed (expand).
	 */
	public static class PlaylistExpander {
		private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

		/** Becomes the playlist's id and folder. */
		public String key;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String link;
		public String ownerClassName;
		public PlaylistFillMode fillMode = PlaylistFillMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;
		private boolean expanded;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		/** One track per array entry, with no network. */
		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				addTrack(files[i], titles[i], descriptions[i], types[i]);
			}
			return this;
		}

		/** Like withResources, but each podcast entry becomes the episodes of its feed. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					if ("podcast".equals(types[i])) {
						try {
							readFeed(files[i]);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						}
					} else {
						addTrack(files[i], titles[i], descriptions[i], types[i]);
					}
				}
			} finally {
				expanded = true;
				running = false;
			}
			return this;
		}

		private void addTrack(String file, String title, String description, String type) {
			AudioItem.Source source;
			if ("asset".equals(type)) {
				source = AudioItem.Source.ASSET;
			} else if ("remote".equals(type)) {
				source = AudioItem.Source.REMOTE;
			} else if ("live".equals(type)) {
				source = AudioItem.Source.LIVE;
			} else {
				return;
			}
			items.add(new AudioItem(file, title, description, source));
		}

		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String channelTitle = null;
				AudioItem item = null;
				boolean inImage = false;
				int event;
				while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !isCancelled()) {
					String name = parser.getName();
					if (event == XmlPullParser.END_TAG) {
						if ("item".equals(name)) {
							if (item != null && !TextUtils.isEmpty(item.uri)) {
								item.album = channelTitle;
								items.add(item);
							}
							item = null;
						} else if ("image".equals(name)) {
							inImage = false;
						}
					} else if (event == XmlPullParser.START_TAG) {
						if ("item".equals(name)) {
							item = new AudioItem(null, "", "", AudioItem.Source.REMOTE);
						} else if ("enclosure".equals(name)) {
							if (item != null) {
								item.uri = parser.getAttributeValue(null, "url");
							}
						} else if ("image".equals(name)) {
							inImage = true;
						} else if (item != null) {
							if ("title".equals(name)) {
								item.title = parser.nextText();
							} else if ("description".equals(name)) {
								item.description = parser.nextText();
							} else if ("author".equals(name)) {
								item.artist = parser.nextText();
							} else if ("pubDate".equals(name)) {
								Matcher m = YEAR.matcher(parser.nextText());
								if (m.find()) {
									item.year = m.group(1);
								}
							}
						} else if (inImage) {
							if ("url".equals(name) && TextUtils.isEmpty(imageUrl)) {
								imageUrl = parser.nextText();
							}
						} else if ("title".equals(name)) {
							channelTitle = parser.nextText();
							if (TextUtils.isEmpty(title)) {
								title = channelTitle;
							}
						} else if ("description".equals(name)) {
							String text = parser.nextText();
							if (TextUtils.isEmpty(description)) {
								description = text;
							}
						} else if ("link".equals(name)) {
							String text = parser.nextText();
							if (TextUtils.isEmpty(link)) {
								link = text;
							}
						} else if ("managingEditor".equals(name)) {
							String text = parser.nextText();
							if (TextUtils.isEmpty(author)) {
								author = text;
							}
						}
					}
				}
			} finally {
				in.close();
				connection.disconnect();
			}
		}

		/**
		 * The playlist, shuffled when the mode is SHUFFLE. Null when cancelled, or when an expansion
		 * obtained no track at all.
		 */
		public Playlist build() {
			if (cancelled || (expanded && items.isEmpty())) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = key;
			playlist.folder = key;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		/** May come from another thread at any time; a later expand() returns at once. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * A playlist saved as JSON in the app's private files. load() reads the file and its header
	 * (timestamp), readPlaylist() builds the list from it, save() writes it atomically.
	 */
	public static class PlaylistFile {
		public enum CancelMode { NONE, CANCELLED }

		/** Set from the main thread to stop a load or save. */
		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;
		private volatile boolean started;
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void load(Context context, String filename) throws IOException {
			started = true;
			loading = true;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				if (!isCancelled()) {
					json = new JSONObject(out.toString("UTF-8"));
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				failed = true;
			} finally {
				loading = false;
			}
		}

		/** The playlist read by load(), in its saved order and with its saved selection. */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.author = json.optString("author", null);
				p.link = json.optString("link", null);
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> list = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
							o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					list.add(item);
				}
				p.items = Collections.unmodifiableList(list);
				p.setCurrentIndex(json.getInt("currentIndex"));
				return p;
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} catch (IllegalArgumentException e) {
				failed = true;
				throw new IOException(e);
			}
		}

		/** Writes a temporary file and renames it, so a cancelled save leaves the old file whole. */
		public void save(Context context, String filename) throws IOException {
			started = true;
			saving = true;
			File file = new File(context.getFilesDir(), filename);
			File temp = new File(context.getFilesDir(), filename + ".tmp");
			try {
				JSONObject o = new JSONObject();
				timestamp = System.currentTimeMillis();
				o.put("timestamp", timestamp);
				o.put("id", playlist.id);
				o.put("title", playlist.title);
				o.put("folder", playlist.folder);
				o.put("description", playlist.description);
				o.put("imageUrl", playlist.imageUrl);
				o.put("author", playlist.author);
				o.put("link", playlist.link);
				o.put("shuffleMode", playlist.shuffleMode.name());
				o.put("repeatMode", playlist.repeatMode.name());
				o.put("currentIndex", playlist.getCurrentIndex());
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("source", item.source.name());
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					array.put(entry);
				}
				o.put("items", array);
				FileOutputStream out = new FileOutputStream(temp);
				try {
					out.write(o.toString().getBytes("UTF-8"));
					out.getFD().sync();
				} finally {
					out.close();
				}
				if (isCancelled() || !temp.renameTo(file)) {
					temp.delete();
					throw new IOException("playlist not saved: " + filename);
				}
			} catch (JSONException e) {
				failed = true;
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		/** The file could not be read or written as a playlist. */
		public boolean hasFailed() {
			return failed;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return loading || saving;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}
	}
}
