package ksm.plylab.feed;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ksm.plylab.Util.TextureLoader;

/**
 * The items of one RSS quake feed, fetched over HTTP. A fetch or parse that fails leaves the batch
 * empty.
 */
public final class FeedBatch {
	/**
	 * 0 for the quake feed.
	 */
	public Integer type = 0;
	public List<FeedEntry> entries = new ArrayList<>();
	private int count;

	public FeedBatch(String url) {
		try {
			InputStream in = TextureLoader.openUrlStream(url);
			if (in == null) {
				return;
			}
			NodeList items;
			try {
				items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("item");
			} finally {
				in.close();
			}
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				entries.add(new FeedEntry(text(item, "title"), text(item, "pubDate"),
						new URL(text(item, "link")), Double.parseDouble(text(item, "geo:lat")),
						Double.parseDouble(text(item, "geo:long"))));
			}
		} catch (Exception e) {
			e.printStackTrace();
			entries.clear();
		}
		count = entries.size();
	}

	private static String text(Element item, String tag) {
		return item.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/**
	 * The number of items parsed.
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * The number of entries still held; QuakeRenderer.addEntries takes them all.
	 */
	public final int itemCount() {
		return entries.size();
	}
}
