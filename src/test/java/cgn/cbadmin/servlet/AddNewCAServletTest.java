/*
 * Checks how an adapter name becomes a management object name: commas turn into underscores and
 * long names are cut short.
 */
package cgn.cbadmin.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AddNewCAServletTest {

	@Test
	public void amoNameFitsFortyEightCharacters() {
		assertEquals("5_17", AddNewCAServlet.convertCANameForAMONAME("5,17", "Default"));
		String name = "abcdefghijklmnopqrstuvwxyz0123456789ABCD";
		String amoName = AddNewCAServlet.convertCANameForAMONAME(name, "CloudLink");
		// The 12 characters of "CloudLink - " leave 36 of the 48, so the 40-character name loses
		// its last four characters.
		assertEquals(48, ("CloudLink - " + amoName).length());
		assertEquals(name.substring(0, 36), amoName);
	}
}
