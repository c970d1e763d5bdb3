/*
 * Checks that LicenseData.fromPackage returns null, rather than throwing, when the named resources
 * beside the class are absent.
 */
package com.soldario.license;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseDataTest {

	@Test
	public void noLicenceResourceGivesNoData() {
		assertNull(LicenseData.fromPackage(LicenseDataTest.class, "absent.bin", "absent.txt", new byte[0], new byte[0]));
	}
}
