/*
 * Checks the static validators for trusted addresses: IPv4 addresses, host names, dotted netmasks
 * and mask bit counts.
 */
package cgn.cbadmin.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModifyTrustedAddressesTest {

	@Test
	public void addressValidators() {
		assertTrue(ModifyTrustedAddresses.ValidateIP("10.0.255.1"));
		assertFalse(ModifyTrustedAddresses.ValidateIP("10.0.256.1"));
		// An octet written with a leading zero is refused even though its value is 0.
		assertFalse(ModifyTrustedAddresses.ValidateIP("10.00.1.1"));

		assertTrue(ModifyTrustedAddresses.ValidateDNS("host-1.example"));
		// Upper-case letters and a leading hyphen each make a host name invalid.
		assertFalse(ModifyTrustedAddresses.ValidateDNS("Host.example"));
		assertFalse(ModifyTrustedAddresses.ValidateDNS("-host.example"));

		assertTrue(ModifyTrustedAddresses.ValidateNetMask("255.255.240.0"));
		assertTrue(ModifyTrustedAddresses.ValidateNetMask("128.0.0.0"));
		assertFalse(ModifyTrustedAddresses.ValidateNetMask("255.255.255.255"));
		assertFalse(ModifyTrustedAddresses.ValidateNetMask("255.0.255.0"));

		assertTrue(ModifyTrustedAddresses.ValidateNetMaskBits(8));
		assertTrue(ModifyTrustedAddresses.ValidateNetMaskBits(30));
		// The bit counts 8 and 30 pass, while 7 and 31, just outside them, fail.
		assertFalse(ModifyTrustedAddresses.ValidateNetMaskBits(7));
		assertFalse(ModifyTrustedAddresses.ValidateNetMaskBits(31));
	}
}
