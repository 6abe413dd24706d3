package src;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * This class checks whether database is locked or not. 
 *
 */
public class DBLock {
	private final String fileName = "serverLock.sem"; // constant, does not need to be localized
	private String fileSep = System.getProperty("file.separator");
	
	/**
	 * The path is fixed when the instance is created.
	 */
	private File f = new File(CaUtil.getCSTAWorkDir() + fileSep + "config" 
		+ fileSep + fileName);
	
	/**
	 * Checks whether database is locked.
	 * If database is locked method returns true, false otherwise. 
	 * @return true, if database is locked; false, otherwise.
	 */
	public boolean isDBLocked() {
		// The lock is signalled only by the file opening for reading; its content is never read.
		// Any FileNotFoundException, including one from missing permission, counts as unlocked.
		FileInputStream fis = null;
		
		try{
			fis = new FileInputStream(f);
		} catch(FileNotFoundException fnfException) {
			return false;
		}
			
		if (fis != null) {
			try{
				fis.close();
			} catch(IOException ioException) {
			}
		}
		
		return true;
	}
}
