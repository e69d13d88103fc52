package ar.com.cyrirel.daemon.common.fileScanner;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class PatternDetailFileFilter implements FileFilter {

	private Pattern pattern;
	private String headerFileName = "";
	private int headerDetailRelationInitPosition = 0;
	private int headerDetailRelationSize = -1;
	
	/**
	 * Only '*' is turned into ".*". Other characters keep their regex meaning, so "*.dat" becomes
	 * ".*.dat", whose dot matches any character. The whole name must match.
	 */
	public PatternDetailFileFilter(String pattern) {
		pattern = pattern.replaceAll("\\*", ".*");
		this.pattern = Pattern.compile(pattern);
	}

	public void setHeaderFileName(String headerFileName) {
		this.headerFileName = headerFileName;
	}
	
	private String getHeaderFileName() {
		return getHeaderFileName(this.headerFileName);
	}

	/**
	 * Cuts off the last extension, then takes size characters from the start position. A size of
	 * -1 means up to the end. Example: "ABC12345.txt" with start 3 and size 5 gives "12345". A
	 * start of -1 skips the slicing. A name shorter than start plus size throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getHeaderFileName(String headerFileName) {
		//aca obtengo el nombre del archivo hasta el nombre de la ultima extension (sea txt, dat, etc.)
		String headerFileNameReturn = headerFileName.substring(0, (headerFileName.lastIndexOf(".") != -1 ? headerFileName.lastIndexOf(".") : headerFileName.length()));
		//informa la posicion inicial y size del nombre del archivo que tiene que matchear-hacer relacion con lso nombres de los archivos detalles
		if (this.getHeaderDetailRelationInitPosition() != -1) {
			headerFileNameReturn = headerFileNameReturn.substring(this.getHeaderDetailRelationInitPosition(), 
					this.getHeaderDetailRelationInitPosition() + 
					(this.getHeaderDetailRelationSize() == -1 ? headerFileNameReturn.length() - this.getHeaderDetailRelationInitPosition() : this.getHeaderDetailRelationSize())
					);
		}
		return headerFileNameReturn;
	}

	public void setHeaderDetailRelationInitPosition(int headerDetailRelationInitPosition) {
		this.headerDetailRelationInitPosition = headerDetailRelationInitPosition;
	}
	public int getHeaderDetailRelationInitPosition() {
		return this.headerDetailRelationInitPosition;
	}
	
	public void setHeaderDetailRelationSize(int headerDetailRelationSize) {
		this.headerDetailRelationSize = headerDetailRelationSize;
	}
	public int getHeaderDetailRelationSize() {
		return this.headerDetailRelationSize;
	}

	public boolean accept(File file) {

		boolean accept = false;

		// Directories are never accepted.
		if (!file.isDirectory()) {

			if (pattern.matcher(file.getName()).matches()) {
				
				accept = true;
				
				String fileName = file.getName();

				//verifica si la relacion entre header y detalle funciona
				if (!this.headerFileName.equals("")) {
					if (!this.getHeaderFileName().equals(this.getHeaderFileName(fileName)))	{
						accept = false;
					}
				}				
			}

		}

		return accept;

	}

}
