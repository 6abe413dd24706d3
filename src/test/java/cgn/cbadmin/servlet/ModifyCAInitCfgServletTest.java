/*
 * Checks the management object name built from an adapter name that carries the CA4000_ prefix.
 */
package cgn.cbadmin.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModifyCAInitCfgServletTest {

	@Test
	public void amoNameDropsTheComponentPrefixAndFitsFortyEightCharacters() {
		assertEquals("5_17", ModifyCAInitCfgServlet.convertCANameForAMONAME("CA4000_5,17", "Default"));
		String amoName = ModifyCAInitCfgServlet.convertCANameForAMONAME("CA4000_abcdefghijklmnopqrstuvwxyz0123456789ABCD", "CloudLink");
		// With "CA4000_" dropped, 40 characters remain, of which 36 are kept.
		assertEquals("abcdefghijklmnopqrstuvwxyz0123456789", amoName);
	}
}
