/*
 * Packs source folders, files and generated key-value config files into a zip stream, and reads
 * such config files back out of a zip. Both zipFolder overloads end in the stream version, which
 * adds each source path through addFolderToZip and addFileToZip, two methods that call each other
 * to walk directories, and then writes each config map with addConfigFileToZip. The static
 * excludedSrcFiles list is shared by every call and is checked against absolute child paths while
 * walking. getConfigs parses the "key = value" lines of each entry and keeps only entries ending
 * in ".properties".
 */
package src;

import cgn.cbadmin.exception.ImportFileException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class Zip {
	private static final Logger logger = Logger.getLogger(Zip.class);
	/**
	 * Matched exactly against "<absolute folder path>/<child name>"; the setter replaces this
	 * static list for all later zipping.
	 */
	static ArrayList<String> excludedSrcFiles = new ArrayList<String>();

	public void setExcludedSrcFiles(ArrayList<String> excludedSrcFiles) {
		Zip.excludedSrcFiles = excludedSrcFiles;
	}

	public static void zipFolder(ArrayList<String> srcFolders, File destZipFile,
			Map<String, Map<String, String>> configFiles)
			throws FileNotFoundException {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(destZipFile);
			zipFolder(srcFolders, fileOutputStream, configFiles);
		} catch (FileNotFoundException e) {
			// A destination that cannot be created is logged and handed to the caller.
			logger.error(e);
			throw e;
		}
	}

	public static void zipFolder(ArrayList<String> srcFolders,
			OutputStream outputStream,
			Map<String, Map<String, String>> configFiles)
			throws FileNotFoundException {
		ZipOutputStream zip = null;
		try {

			// Closing this stream also closes the caller's outputStream, so it cannot be written
			// to afterwards.
			zip = new ZipOutputStream(outputStream);
			if (srcFolders != null) {
				for (int i = 0; i < srcFolders.size(); i++) {
					addFolderToZip("", srcFolders.get(i), zip);
				}
			}

			if (configFiles != null) {
				for (String key : configFiles.keySet()) {
					// The map key becomes the entry name as given, so a key "app.properties" is
					// read back by getConfigs under "app".
					addConfigFileToZip(key, configFiles.get(key), zip);
				}
			}

			if (zip != null) {
				zip.flush();
				zip.close();
			}
		} catch (IOException e) {
			logger.error("", e);
			try {
				zip.close();
			} catch (IOException closing) {
				logger.error("", closing);
			}
		}
	}

	private static void addFileToZip(String path, String srcFile,
			ZipOutputStream zip) {

		File folder = new File(srcFile);
		if (folder.isDirectory()) {
			addFolderToZip(path, srcFile, zip);
		} else {
			byte[] buf = new byte[1024];
			int len;
			try (FileInputStream in = new FileInputStream(srcFile)) {
				// top-level file: use its parent directory as the entry path
				if (path.equals("") && srcFile.contains("/")) {
					path = folder.getParent();
					if (path.startsWith("/")){ path = path.substring(1);}
				}
				ZipEntry zipEntry = new ZipEntry(path + "/" + folder.getName());
				zipEntry.setTime(folder.lastModified());
				zip.putNextEntry(zipEntry);
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
			} catch (FileNotFoundException e) {
				logger.error("File not found: " + srcFile);
			} catch (IOException e) {
				logger.error("Could not add file to zip :" + srcFile);
			}
		}
	}

	private static void addFolderToZip(String path, String srcFolder,
			ZipOutputStream zip) {

		File folder = new File(srcFolder);
		// A plain file given as a source is stored with an empty path, which selects the
		// parent-directory naming in addFileToZip.
		if (folder.isFile()) {
			addFileToZip("", srcFolder, zip);
			return; 
		}
		// list() returns null when the path is not a readable directory, so such sources are
		// skipped without an entry.
		if (folder.list() == null) {
			return;
		}
		for (String fileName : folder.list()) {
			if (!excludedSrcFiles.contains(folder.getAbsolutePath() + "/"
					+ fileName)) {

				// Each level appends its own folder name: "data/conf" with a child "sub" gives
				// "conf" for direct files and "conf/sub" for files inside "sub".
				if (path.equals("")) {
					addFileToZip(folder.getName(), srcFolder + "/" + fileName,
							zip);
				} else {
					addFileToZip(path + "/" + folder.getName(), srcFolder + "/"
							+ fileName, zip);
				}
			} else {
				logger.info("Zip will not include(skipping) : "
						+ folder.getAbsolutePath() + "/" + fileName);
			}
		}
	}

	private static void addConfigFileToZip(String name,
			Map<String, String> configValues, ZipOutputStream zip) {

		try {
			ZipEntry zipEntry = new ZipEntry(name);
			zip.putNextEntry(zipEntry);
			for (String key : configValues.keySet()) {
				// Lines follow the map's iteration order; the next putNextEntry or close ends this
				// entry.
				String line = key + " = " + configValues.get(key) + "\n";
				zip.write(line.getBytes("utf8"));
			}
		} catch (IOException e) {
			logger.error("", e);
		}
	}

	public static Map<String, Map<String, String>> getConfigs(
			InputStream inputStream) throws ImportFileException {

		try {
			Map<String, Map<String, String>> configFiles = new HashMap<String, Map<String, String>>();

			ZipInputStream zin = new ZipInputStream(inputStream);
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {

				logger.debug("Extracting: " + entry);
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(zin, "UTF-8"));
				Map<String, String> configs = new HashMap<String, String>();
				while (bufferedReader.ready()) {
					String line = bufferedReader.readLine();
					if (line == null)
						break;

					// Splits on the first '=' only, so "a = b=c" yields key "a" and value "b=c"; a
					// line starting with '=' or lacking one is ignored, and a repeated key keeps
					// its last value.
					int index = line.indexOf("=");
					if (index > 0) {
						String key = line.substring(0, index).trim();
						String value = line.substring(index + 1).trim();
						configs.put(key, value);
					}
				}

				// keyed by entry name without the ".properties" extension; other entries, such as
				// folders, hold no configuration
				if (!entry.getName().endsWith(".properties"))
					continue;
				// "conf/app.properties" is stored under "conf/app".
				configFiles.put(
						entry.getName().substring(0,
								entry.getName().lastIndexOf(".properties")),
						configs);
			}

			zin.close();
			return configFiles;
		} catch (IOException e) {
			// Any read failure aborts the whole import rather than returning a partial map.
			throw new ImportFileException(e);
		}
	}
}
