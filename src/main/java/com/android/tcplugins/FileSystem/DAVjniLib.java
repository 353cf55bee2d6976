/*
 * Turns a WebDAV PROPFIND reply into a list of entries in three steps: createXmlParser opens a
 * byte buffer, xmlParseBlock appends the body as it arrives, and davCreateMultistatusFromStorage
 * parses it into a Listing. davReaddir then walks the listing one name at a time, and fillItem
 * copies the attributes of the name just returned. All contexts and listings live in one id map
 * guarded by the object's lock.
 */
package com.android.tcplugins.FileSystem;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The WebDAV multistatus parser (the answer to a PROPFIND with Depth 1), in plain Java.
 * Handles are ids (never 0) of a parser context (the collected body) or of a parsed listing.
 * Bit 0 of flags tells whether the name last returned by davReaddir is already decoded (UTF-8);
 * when clear, the name is the href's last segment still percent-encoded.
 */
public class DAVjniLib {
	public int flags = 0;

	/**
	 * Contexts (ByteArrayOutputStream) and listings share this map, and the stored type tells them
	 * apart.
	 */
	private final HashMap<Long, Object> handles = new HashMap<Long, Object>();
	private long nextId = 1;
	/**
	 * Shared by all listings: when two listings are read in turn, fillItem sees whichever name
	 * came last.
	 */
	private Entry current;

	private static class Entry {
		String href;
		boolean dir;
		/**
		 * -1 stands for unknown and is kept when the property is missing or cannot be parsed.
		 */
		long size = -1;
		long modified = -1;
	}

	private static class Listing {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		int pos;
		boolean utf8;
	}

	/**
	 * Ids start at 1 and only grow, so 0 stays free to mean failure.
	 */
	private synchronized long put(Object o) {
		long id = nextId++;
		handles.put(id, o);
		return id;
	}

	/** Starts collecting a response body; returns the context id. */
	public synchronized long createXmlParser() {
		return put(new ByteArrayOutputStream());
	}

	/** Adds a block of the body; 0 = ok, 1 = unknown context. */
	public synchronized int xmlParseBlock(long ctx, byte[] buf, int len) {
		Object o = handles.get(ctx);
		if (!(o instanceof ByteArrayOutputStream))
			return 1;
		((ByteArrayOutputStream) o).write(buf, 0, len);
		return 0;
	}

	/** Drops a context. */
	public synchronized void xmlAbortParsing(long ctx) {
		handles.remove(ctx);
	}

	/**
	 * Parses the collected body (read as UTF-8 when utf8 is set, else byte for byte as ISO-8859-1)
	 * and drops the context. The response whose href has depth slashes (DavConnection.pathDepth)
	 * is the listed folder itself and is left out. The third argument (callers pass false) is not
	 * used. Returns the listing id, or 0 when the body is no well-formed XML.
	 */
	public long davCreateMultistatusFromStorage(long ctx, boolean utf8, boolean unused, int depth) {
		Object o;
		synchronized (this) {
			// The context is removed even when parsing then fails, so the caller has nothing left
			// to drop.
			o = handles.remove(ctx);
		}
		if (!(o instanceof ByteArrayOutputStream))
			return 0;
		Listing ms = new Listing();
		ms.utf8 = utf8;
		// RFC 1123 dates in GMT, as getlastmodified uses them, e.g. "Sun, 6 Nov 1994 08:49:37
		// GMT".
		SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			XmlPullParserFactory f = XmlPullParserFactory.newInstance();
			f.setNamespaceAware(true);
			XmlPullParser p = f.newPullParser();
			p.setInput(new ByteArrayInputStream(((ByteArrayOutputStream) o).toByteArray()), utf8 ? "UTF-8" : "ISO-8859-1");
			Entry e = null;
			int responseDepth = 0;
			for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				String ns = p.getNamespace();
				// Elements without a namespace are treated as DAV elements too.
				boolean dav = ns == null || ns.isEmpty() || ns.equals("DAV:");
				if (ev == XmlPullParser.START_TAG && dav) {
					String n = p.getName();
					if (n.equals("response")) {
						e = new Entry();
						responseDepth = p.getDepth();
					} else if (e == null) {
						continue;
					} else if (n.equals("href") && p.getDepth() == responseDepth + 1) {
						e.href = p.nextText().trim();
					} else if (n.equals("collection")) {
						e.dir = true;
					} else if (n.equals("getcontentlength")) {
						try {
							e.size = Long.parseLong(p.nextText().trim());
						} catch (NumberFormatException x) {
						}
					} else if (n.equals("getlastmodified")) {
						try {
							e.modified = df.parse(p.nextText().trim()).getTime();
						} catch (java.text.ParseException x) {
						}
					}
				} else if (ev == XmlPullParser.END_TAG && dav && e != null && p.getName().equals("response")) {
					// A response without an href is dropped.
					if (e.href != null) {
						String h = e.href;
						int i = h.indexOf("://");
						if (i >= 0) {
							i = h.indexOf('/', i + 3);
							h = i < 0 ? "/" : h.substring(i);
						}
						// Slashes are counted without the last character, so a trailing slash does
						// not count: "/dav/folder/" has 2 and "/dav/folder/a.txt" has 3. With
						// depth 2 the first is the folder itself and is skipped, while the second
						// is kept as "a.txt".
						int slashes = 0;
						for (i = 0; i < h.length() - 1; i++)
							if (h.charAt(i) == '/')
								slashes++;
						if (h.endsWith("/"))
							h = h.substring(0, h.length() - 1);
						e.href = h.substring(h.lastIndexOf('/') + 1);
						if (slashes != depth)
							ms.entries.add(e);
					}
					e = null;
				}
			}
		} catch (Exception x) {
			// Any parse error discards the whole listing.
			return 0;
		}
		return put(ms);
	}

	/**
	 * Returns the next name, or null at the end (the listing is dropped then). When the
	 * percent-decoded name is valid UTF-8, that is returned and bit 0 of flags is set; else the
	 * name is returned still percent-encoded (in the body's charset) and bit 0 is cleared.
	 */
	public byte[] davReaddir(long ms) {
		Listing l;
		synchronized (this) {
			l = (Listing) handles.get(ms);
			// The listing is dropped once it is past its last entry, so the call after the last
			// name returns null, and so do later calls with that id.
			if (l != null && l.pos >= l.entries.size()) {
				handles.remove(ms);
				l = null;
			}
		}
		if (l == null) {
			current = null;
			return null;
		}
		current = l.entries.get(l.pos++);
		byte[] raw = current.href.getBytes(l.utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length);
		for (int i = 0; i < raw.length; i++) {
			int hi, lo;
			// Only a '%' followed by two hex digits is decoded, e.g. "a%20b" becomes "a b"; a
			// stray or truncated '%' is copied as it is.
			if (raw[i] == '%' && i + 2 < raw.length && (hi = Character.digit(raw[i + 1], 16)) >= 0
					&& (lo = Character.digit(raw[i + 2], 16)) >= 0) {
				out.write(hi * 16 + lo);
				i += 2;
			} else
				out.write(raw[i]);
		}
		byte[] dec = out.toByteArray();
		try {
			// A decoder from newDecoder reports malformed input by throwing, which is how invalid
			// UTF-8 is told apart.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(dec));
			flags |= 1;
			return dec;
		} catch (java.nio.charset.CharacterCodingException x) {
			flags &= ~1;
			return raw;
		}
	}

	/** Sets folder flag, size and date (ms since 1970) of the entry davReaddir returned last. */
	public void fillItem(PluginItem item) {
		// Nothing is set before the first davReaddir or after the end of a listing.
		if (current == null)
			return;
		item.isDirectory = current.dir;
		item.size = current.size;
		item.modified = current.modified;
	}
}
