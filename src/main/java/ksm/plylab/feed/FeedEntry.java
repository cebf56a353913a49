package ksm.plylab.feed;

import java.net.URL;

/**
 * One item of the quake feed.
 */
public final class FeedEntry {
	private final String title;
	private final String date;
	private final URL link;
	private final double latitude;
	private final double longitude;

	FeedEntry(String title, String date, URL link, double latitude, double longitude) {
		this.title = title;
		this.date = date;
		this.link = link;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final String getTitle() {
		return title;
	}

	/**
	 * The item's pubDate as sent, such as "Thu, 17 Dec 2026 10:15:00 GMT".
	 */
	public final String getDate() {
		return date;
	}

	public final URL getLink() {
		return link;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}
}
