/*
 * Drives the plug-in from a text script: each non-blank line is split into words and sent to one
 * plug-in call or screen action, and the result is printed. After each line it prints the dialogs
 * and log lines the host collected during that step. One Host serves every line, so queued
 * answers, kept passwords and the current screen carry over from line to line. An answer must
 * therefore be queued on an earlier line than the call that asks the question.
 */
package com.android.tcplugins.FileSystem;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: an example host. Run with
 * mvn -q test -Dtest=ExampleHost -Dscript=examples/sample.script
 * It binds the plug-in as the host file manager does and runs the script's host calls, one per
 * line ("quoted words" may hold spaces, # starts a comment), printing each answer:
 * answer TEXT (queued for the next question: name, password, yes/no), list P, open P,
 * properties NAME, get REMOTE LOCAL [MODE], put LOCAL REMOTE [MODE], mkdir P, delete P,
 * move OLD NEW, copy OLD NEW, xcopy FROM TO SIZE (between connections through the copy callbacks),
 * stream P FROM-TO (startserver, then a ranged GET), abort P, resume P, disconnect P,
 * option NAME TYPE, thumb P, caps, and on the screen the plug-in opened: type ID TEXT,
 * tick ID, untick ID, click ID, png FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		// The path comes from the script system property, or the sample script if it is unset. All
		// lines are read before any call runs, so a missing file fails the test at once.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "examples/sample.script")))) {
			List<String> w = new ArrayList<>();
			// Only a line whose first non-blank character is # is blanked; a # later in a line
			// stays a word. The pattern takes a quoted run without its quotes, or else any run of
			// non-spaces, so "a b" c gives the words a b and c. A quote with no closing partner
			// fails the first alternative and stays inside a plain word.
			Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line.replaceAll("^\\s*#.*", ""));
			while (m.find()) w.add(m.group(1) != null ? m.group(1) : m.group(2));
			// Blank and comment-only lines print nothing and do not idle the main looper.
			if (w.isEmpty()) continue;
			System.out.println("> " + String.join(" ", w));
			System.out.println("  " + call(host, w));
			// Idling first runs what the call posted to the main thread, so dialogs and log lines
			// produced afterwards are printed under this line. Clearing both lists then keeps each
			// line's output separate.
			host.idle();
			for (String s : host.dialogs) System.out.println("  dialog " + s);
			for (String s : host.log) System.out.println("  log " + s);
			host.dialogs.clear();
			host.log.clear();
		}
	}

	private Object call(Host h, List<String> w) throws Exception {
		IPluginFunctions p = h.plugin;
		// A missing second or third word becomes an empty string, and a missing fourth word gives
		// mode 0. The fourth word is parsed as a long and narrowed, so values beyond the int range
		// wrap.
		String a = w.size() > 1 ? w.get(1) : "", b = w.size() > 2 ? w.get(2) : "";
		int mode = w.size() > 3 ? (int) Long.parseLong(w.get(3)) : 0;
		switch (w.get(0)) {
		case "answer": h.answers.add(a); return "queued";
		case "list": {
			List<PluginItem> items = p.list(a);
			if (items == null) return "null";
			StringBuilder s = new StringBuilder(items.size() + " items");
			for (PluginItem i : items)
				s.append("\n  ").append(i.isDirectory ? "[" + i.name + "]" : i.name).append("  ").append(i.size);
			return s;
		}
		// The command word itself is passed as the verb. The one-element array lets open hand back
		// a changed path or URL alongside its result code.
		case "open": case "properties": case "startserver": {
			String[] buf = { a };
			int r = p.open(buf, w.get(0));
			return r + " " + buf[0];
		}
		case "get": {
			String[] buf = { b };
			int r = p.get(a, buf, mode, 0, -1);
			// The byte count is shown only when get returned 0 and a file exists at the given
			// local path.
			return r + (r == 0 && Files.exists(Paths.get(b)) ? ", " + Files.size(Paths.get(b)) + " bytes" : "");
		}
		case "put": return p.put(a, b, mode);
		case "mkdir": return p.mkdir(a);
		case "delete": return p.delete2(a);
		case "move": case "copy": return p.move(a, b, w.get(0).equals("move"), false, 0, 0);
		// xcopy reads its size straight from the fourth word, so a line without one throws instead
		// of falling back to 0. The second word is the source path handed to createCopyCallback,
		// and the third is the destination.
		case "xcopy": return p.copyWithCallback(p.createCopyCallback(a), b, 0, Long.parseLong(w.get(3)), -1);
		case "stream": {
			String[] buf = { a };
			int r = p.open(buf, "startserver");
			if (r != 0) return r;
			// The server root returned in buf is joined with the plug-in path to form the request
			// URL, and the third word becomes the range. For example, stream /x/f 0-99 sends
			// bytes=0-99.
			HttpURLConnection c = (HttpURLConnection) new URL(buf[0] + a).openConnection();
			c.setRequestProperty("Range", "bytes=" + b);
			try (InputStream in = c.getInputStream()) {
				return buf[0] + " " + c.getResponseCode() + ", " + in.readAllBytes().length + " bytes";
			}
		}
		case "abort": p.setAborted(a, true); return "aborted";
		case "resume": p.setAborted(a, false); return "resumed";
		case "disconnect": return p.disconnect(a);
		case "option": p.setOption(a, 0, Integer.parseInt(b)); return "set";
		case "caps": return Integer.toHexString(p.getCapabilities());
		case "thumb": {
			Bitmap bm = p.getThumbnail(a);
			return bm == null ? "null" : bm.getWidth() + "x" + bm.getHeight();
		}
		// Screen actions return the current activity's class name, so a script shows whether a
		// click moved to another screen.
		case "type": h.type(a, b); return h.screen.getClass().getSimpleName();
		case "tick": case "untick": h.tick(a, w.get(0).equals("tick")); return h.screen.getClass().getSimpleName();
		case "click": h.click(a); return h.screen.getClass().getSimpleName();
		case "png": h.png(a); return a;
		default: return "unknown command";
		}
	}
}
