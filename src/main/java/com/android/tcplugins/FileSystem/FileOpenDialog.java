/*
 * Shows a dialog that lists folders and files, starting in external storage, and lets the user go
 * down into folders or up with "..". loadDirectory fills the shared adapter and the header line,
 * and selectItem resolves a tapped row. A tapped folder is reloaded in place, and a tapped file's
 * full path is returned so the caller can pass it on.
 */
package com.android.tcplugins.FileSystem;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ghisler.tcplugins.WebDAV.R;

import java.io.File;

/** Simple file choose dialog box */
public class FileOpenDialog {

    public interface OnOpenListener {
        void onFileSelected(String fileName);
    }

    Dialog dialog=null;
    private TwoRowTextListAdapter adapter;
	String currentDir; // starts in the external storage directory
    String filter;
    Drawable upIcon,folderIcon,fileIcon;

    public FileOpenDialog(Context context, String title, String fileFilter, OnOpenListener listener) {

        filter = fileFilter;

        dialog = new Dialog(context);
        dialog.setTitle(title);
        dialog.setContentView(R.layout.opendialog);

        // set the content of ListView
        ListView content = (ListView) dialog.findViewById(R.id.fileList);
        content.setAdapter(adapter);

        if(upIcon==null) {
            Resources res = context.getResources();
            upIcon = res.getDrawable(R.drawable.updir);
            folderIcon = res.getDrawable(R.drawable.folder);
            fileIcon = res.getDrawable(R.drawable.file);
        }

        content.setOnItemClickListener(new FileItemClickListener(this,listener));

        // Load items
		currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	    adapter= new TwoRowTextListAdapter(context);
        loadDirectory(currentDir);

        dialog.show();

    }

	/** load a directory */
	private boolean loadDirectory(String dirPath) {
		final File f = new File(dirPath);
		boolean success=false;

		// An unreadable or missing folder leaves the old rows in place; they are still re-sorted
		// and re-attached below.
		if(f.isDirectory() && f.canRead()) {
			adapter.clearItems();
			// The ".." row is left out only for the root "/".
			if(dirPath.length()>1) adapter.addItem(new TwoRowText("..","",upIcon,true));

			final File[] files = f.listFiles(new ReadableFileFilter(this));

			try {
				// If listFiles returns null, the loop throws here, and the load counts as failed.
				for(File entry:files) {
					boolean dir=entry.isDirectory();
					adapter.addItem(new TwoRowText(entry.getName(),dir,entry.length(),entry.lastModified(),dir?folderIcon:fileIcon,0));
				}
				success = true;
			} catch(Exception e) {
				success = false;
			}
		}
		adapter.sortItems(0,false,false); // sort the list
		((ListView) dialog.findViewById(R.id.fileList)).setAdapter(adapter);

		final TextView text = (TextView) dialog.findViewById(R.id.curDir);
		// The header changes only on success and shows the path followed by "*" and the filter.
		if(success) {
			text.setText(Utilities.displayPath(dirPath)+"*"+filter);
		}
		return success;
	}

	/** called when the user selects an item in the List */
	String selectItem(int position) {
		// Positions outside the list return null and leave the dialog unchanged.
		if(position<0 || position>=adapter.getCount()) return null;

		String fileChosen = ((TwoRowText) adapter.getItem(position)).getName();
		String newPath="";
		if(fileChosen.equals("..")) {
			// strip last dir from path
			int lastSlash = currentDir.lastIndexOf('/');
			if (lastSlash >= 0) {
				// A slash at index 0 is kept so going up from "/sdcard" gives "/" rather than an
				// empty path; "/storage/emulated/0" becomes "/storage/emulated".
				if (lastSlash == 0) lastSlash = 1;
				newPath = currentDir.substring(0, lastSlash);
			}
		} else {
			newPath = (currentDir.endsWith("/") ? currentDir : currentDir + "/") + fileChosen;

			if(new File(newPath).isDirectory()) {
				// continue below to reload dir
			} else {
				return newPath;
			}
		}

		// currentDir moves only when the new folder loads, so a failed load keeps the old
		// location; null means nothing was picked.
		if(newPath.length()>0 && loadDirectory(newPath)) currentDir=newPath;
		return null;
	}
}
