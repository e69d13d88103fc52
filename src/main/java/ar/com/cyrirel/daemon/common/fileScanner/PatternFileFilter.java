package ar.com.cyrirel.daemon.common.fileScanner;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files (never directories) whose whole name matches the pattern; '*' is read as
 * ".*" as in PatternDetailFileFilter.
 */
public class PatternFileFilter implements FileFilter {

	private Pattern pattern;

	public PatternFileFilter(String pattern) {
		this.pattern = Pattern.compile(pattern.replaceAll("\\*", ".*"));
	}

	public boolean accept(File file) {
		return !file.isDirectory() && pattern.matcher(file.getName()).matches();
	}
}
