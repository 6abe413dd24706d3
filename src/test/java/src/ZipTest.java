package src;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ZipTest {

	@Test
	public void exportedConfigReadsBackPerComponent() throws Exception {
		Map<String, String> ca = new HashMap<String, String>();
		ca.put("GW_LINK_ID", "5");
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
		expected.put("ca4000/CA4000_one", ca);
		expected.put("CICA/CICA", cica);
		assertEquals(expected, read);
	}
}
