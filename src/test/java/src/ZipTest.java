/*
 * Round-trips component properties through Zip.zipFolder and Zip.getConfigs in memory, reads an
 * archive that also holds a folder entry, and expects zipFolder to fail with FileNotFoundException
 * when the target file's folder does not exist.
 */
package src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ZipTest {

	@Test
	public void exportedConfigReadsBackPerComponent() throws Exception {
		Map<String, String> ca = new HashMap<String, String>();
		ca.put("GW_LINK_ID", "5");
		// The value contains '=', and the comparison below requires it to read back unchanged.
		ca.put("URL", "http://host/a=b");
		Map<String, String> cica = new HashMap<String, String>();
		cica.put("CA_PORT", "2205");
		Map<String, Map<String, String>> files = new HashMap<String, Map<String, String>>();
		files.put("ca4000/CA4000_one.properties", ca);
		files.put("CICA/CICA.properties", cica);

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		Zip.zipFolder(null, zip, files);
		Map<String, Map<String, String>> read = Zip.getConfigs(new ByteArrayInputStream(zip.toByteArray()));

		Map<String, Map<String, String>> expected = new HashMap<String, Map<String, String>>();
		// Keys keep the folder but lose the .properties suffix, so ca4000/CA4000_one.properties
		// reads back as ca4000/CA4000_one.
		expected.put("ca4000/CA4000_one", ca);
		expected.put("CICA/CICA", cica);
		assertEquals(expected, read);

		// an archive made with its folder entries
		ByteArrayOutputStream folders = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(folders)) {
			out.putNextEntry(new ZipEntry("CICA/"));
			out.putNextEntry(new ZipEntry("CICA/CICA.properties"));
			// The expected value is plain 2205, so the spaces around '=' are dropped on reading.
			out.write("CA_PORT = 2205\n".getBytes("UTF-8"));
		}
		// The CICA/ folder entry adds no key of its own.
		assertEquals(Collections.singletonMap("CICA/CICA", cica), Zip.getConfigs(new ByteArrayInputStream(folders.toByteArray())));

		try {
			// The test relies on target/missing being absent, so the file cannot be created there
			// and zipFolder throws.
			Zip.zipFolder(null, new File("target/missing/config.zip"), files);
			fail("an archive that cannot be created is reported");
		} catch (FileNotFoundException missing) {
		}
	}
}
