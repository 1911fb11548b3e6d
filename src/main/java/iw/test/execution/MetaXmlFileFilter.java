/*
 * Accepts a directory entry only when its name is exactly "meta.xml", compared case-sensitively.
 */
package iw.test.execution;

import java.io.File;
import java.io.FilenameFilter;

final class MetaXmlFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.equals("meta.xml");
    }

}
