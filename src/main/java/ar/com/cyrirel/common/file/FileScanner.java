/*
 * Lists the entries of one directory that a PatternFileFilter accepts, as a list of File objects.
 * Callers set the path and either a pattern string or a ready filter, then call scan; nothing is
 * cached, so each scan reads the directory again.
 */
package ar.com.cyrirel.common.file;

import ar.com.cyrirel.daemon.common.fileScanner.PatternFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileScanner
{
    private String path                 = null;
    private PatternFileFilter fileFilter;

    public void setPath(String path)
    {
        this.path = path;
    }
    public void setFilter(String filter)
    {
        this.fileFilter = new PatternFileFilter(filter);
    }
    public void setFilter(PatternFileFilter fileFilter)
    {
        this.fileFilter = fileFilter;
    }

    public List scan()
    {
        ArrayList files    = new ArrayList();
        // Without a setPath call, new File(null) throws NullPointerException; a null filter makes
        // listFiles return every entry, directories included.
        File[] fArray      = new File(path).listFiles(fileFilter);
        for (int i = 0; i < fArray.length; i++)
        {
            files.add(fArray[i]);
        }
        return files;
    }
}
