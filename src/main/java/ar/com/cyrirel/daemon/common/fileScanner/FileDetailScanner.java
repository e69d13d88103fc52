/*
 * Lists the files in one directory that a PatternDetailFileFilter accepts; a filter made by
 * setFilter(String) has no header name, so only its pattern applies.
 */
package ar.com.cyrirel.daemon.common.fileScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans a directory for file names that match a filter.
 */
public class FileDetailScanner {

	private String path = null;
	protected PatternDetailFileFilter fileFilter;

	public FileDetailScanner() {
		
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFilter(String filter) {
		this.fileFilter = new PatternDetailFileFilter(filter);
	}
	
	public void setFilter(PatternDetailFileFilter fileFilter) {
		this.fileFilter = fileFilter;
	}
	
	public List scan() {

		ArrayList files = new ArrayList();
		// A path that is not a directory, or an I/O error, makes listFiles return null, and scan
		// then returns an empty list.
		File[] fArray = new File(this.path).listFiles(fileFilter);

		if (fArray != null) {
			for (int i = 0; i < fArray.length; ++i) {
				files.add(fArray[i]);
			}
			return files;
		} else {
			return files;
		}

	}

}
