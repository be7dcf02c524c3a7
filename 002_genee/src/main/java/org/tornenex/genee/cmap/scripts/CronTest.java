/*
 * Creates an empty file named cron-test in the working directory; if one already exists,
 * createNewFile leaves it untouched.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.File;
import java.io.IOException;

public class CronTest {
    
    
    public static void main(String[] args) throws IOException {
        new File("cron-test").createNewFile();
    }

}
