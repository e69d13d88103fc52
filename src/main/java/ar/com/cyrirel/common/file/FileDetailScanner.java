/*
 * Lists the entries of one directory that a PatternDetailFileFilter accepts, returning them as a
 * list of File objects. Callers set the path and a filter, then call scan, and the filter can pair
 * detail files with a header by a shared slice of their names.
 */
package ar.com.cyrirel.common.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDetailScanner
{
    private String path                 = null;
    private PatternDetailFileFilter fileFilter;

    public void setPath(String path)
    {
        this.path = path;
    }
    public void setFilter(String filter)
    {
        this.fileFilter = new PatternDetailFileFilter(filter);
    }
    public void setFilter(PatternDetailFileFilter fileFilter)
    {
        this.fileFilter = fileFilter;
    }

    public List scan()
    {
        ArrayList files    = new ArrayList();
        // setPath must run first, since new File(null) throws NullPointerException; with no filter
        // set, listFiles gets null and accepts every entry.
        File[] fArray      = new File(path).listFiles(fileFilter);
        for (int i = 0; i < fArray.length; i++)
        {
            files.add(fArray[i]);
        }
        return files;
    }
}
