/*
 * Accepts non-directory files whose whole name matches a wildcard pattern and, when a header file
 * name is set, whose relation key equals the header's key. The key is the name without its last
 * extension, cut from the init position for the given size, or to the end when size is -1.
 */
package ar.com.cyrirel.common.file;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class PatternDetailFileFilter implements FileFilter
{
    Pattern pattern;
    String headerFileName = "";
    private int headerDetailRelationInitPosition = 0;
    private int headerDetailRelationSize = -1;
    
    public PatternDetailFileFilter(String pattern)
    {
        // Only * is turned into .*; other regex characters keep their meaning, so "D*.txt" becomes
        // "D.*.txt", where the dot matches any character.
        pattern = pattern.replaceAll("\\*", ".*");
        this.pattern = Pattern.compile(pattern);
    }

    public void setHeaderFileName(String headerFileName)
    {
        this.headerFileName = headerFileName;
    }
    private String getHeaderFileName()
    {
        return getHeaderFileName(this.headerFileName);
    }
    /**
     * Example: with init 3 and size 4, "HDR0001.txt" and "DET0001.dat" both give "0001", so that
     * detail is accepted for that header; with the defaults 0 and -1 the whole base names must be
     * equal. A name shorter than init plus size makes substring throw.
     */
    private String getHeaderFileName(String headerFileName)
    {
        // Drop the extension, then keep only the part relating header and detail
        String headerFileNameReturn = headerFileName.substring(0, headerFileName.lastIndexOf(".") != -1 ? headerFileName.lastIndexOf(".") : headerFileName.length());
        // Setting init to -1 skips the cut, so the key is the base name.
        if (getHeaderDetailRelationInitPosition() != -1)
        {
            headerFileNameReturn = headerFileNameReturn.substring(getHeaderDetailRelationInitPosition(), getHeaderDetailRelationInitPosition() + (getHeaderDetailRelationSize() == -1 ? headerFileNameReturn.length() - getHeaderDetailRelationInitPosition() : getHeaderDetailRelationSize()));
        }
        return  headerFileNameReturn;
    }

    public void setHeaderDetailRelationInitPosition(int headerDetailRelationInitPosition) {
        this.headerDetailRelationInitPosition = headerDetailRelationInitPosition;
    }

    public int getHeaderDetailRelationInitPosition() {
        return headerDetailRelationInitPosition;
    }

    public void setHeaderDetailRelationSize(int headerDetailRelationSize) {
        this.headerDetailRelationSize = headerDetailRelationSize;
    }

    public int getHeaderDetailRelationSize() {
        return headerDetailRelationSize;
    }

    public boolean accept(File file)
    {
        boolean accept = false;
        if (!file.isDirectory())
        {
            if (pattern.matcher(file.getName()).matches())
            {
                accept = true;
                String fileName = file.getName();
                // An empty header name turns off the header check and leaves only the pattern
                // test.
                if (!this.headerFileName.equals("") && !getHeaderFileName().equals(getHeaderFileName(fileName))) accept = false;
            }
        }
        return accept;
    }
}
