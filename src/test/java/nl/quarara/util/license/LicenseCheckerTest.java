/*
 * The host process starts once per class and is shared by both tests through one connection. Each
 * test checks that a LicenseChecker job returns a not-ok Result whose message names the requested
 * application.
 */
package nl.quarara.util.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import nl.quarara.util.AS400Enhanced;

/**
 * Runs both jobs against the stand-in IBM i host (stubs/ibmi.py), whose LCI006 refuses every application.
 */
public class LicenseCheckerTest
{
	private static Process			host;
	private static AS400Enhanced	as400;

	@BeforeClass
	public static void startHost() throws Exception {
		// Merging stderr into stdout lets the single reader also see startup errors.
		host = new ProcessBuilder("python3", "stubs/ibmi.py").redirectErrorStream(true).start();
		// This blocks until the host prints its first line. The assertion stops the tests unless
		// that line reports listening, so no call runs before the host is ready.
		String line = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
		assertTrue(line, line != null && line.contains("listening"));
		as400 = new AS400Enhanced("localhost", "USER", "PASS".toCharArray());
	}

	@AfterClass
	public static void stopHost() {
		// Disconnecting before destroying the process closes the connections while the host still
		// exists.
		as400.disconnectAllServices();
		host.destroy();
	}

	@Test
	public void validateLicenseIsRefused() throws Exception {
		LicenseChecker.Result result = new LicenseChecker(as400).validateLicense("IBSNL", "ABC");
		assertFalse(result.isOk());
		assertEquals("No licence for application IBSNL", result.getMessage());
	}

	@Test
	public void getModulesIsRefused() throws Exception {
		LicenseChecker.Result result = new LicenseChecker(as400).getModules("OTHERAPP");
		assertFalse(result.isOk());
		assertEquals("No licence for application OTHERAPP", result.getMessage());
	}
}
