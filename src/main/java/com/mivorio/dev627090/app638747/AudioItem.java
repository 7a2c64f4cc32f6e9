/*
 * Parcelable track record: uri, display text, optional album, artist and year, and a Source that
 * decides how it plays. The source alone answers isAsset, isDownloadable and hasShareableUri.
 * isSameAs compares source, uri and title only, so two separately built items with equal values
 * for these count as the same track.
 */
package com.mivorio.dev627090.app638747;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream. Items are made by the
 * playlist classes only.
 */
public class AudioItem implements Parcelable {
	public enum Source {
		ASSET, REMOTE, LIVE;

		/** A live stream: its details come from the station, and it is never downloaded. */
		public boolean isLive() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	/** The asset path relative to the playlist folder, or the url; also the cache key. */
	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Source source;

	AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The shared item that stands for no track; it matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file that the audio cache may download. */
	public boolean isDownloadable() {
		return source == Source.REMOTE;
	}

	/** Remote files and streams have a url worth sharing; assets do not. */
	public boolean hasShareableUri() {
		return source != Source.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// Description, album, artist and year are ignored; a null uri or title only equals null.
		return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// A null first argument gives false, even when both are null.
		return a != null && a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// The source travels by name; CREATOR reads the fields back in exactly this order.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The source is passed as null and set below, after the strings, to keep the parcel
			// order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a Source constant.
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
