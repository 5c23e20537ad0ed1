/*
 * Connects with the command-line credentials, then runs validateLicense and getModules for the
 * same application. It prints each Result's fields and disconnects at the end.
 */
package nl.quarara.util.license;

import nl.quarara.util.AS400Enhanced;

/**
 * Example of a calling program. Arguments: system user password application [module]
 */
public class Example
{
	public static void main(String[] args) throws Exception {
		AS400Enhanced as400 = new AS400Enhanced(args[0], args[1], args[2].toCharArray());
		LicenseChecker checker = new LicenseChecker(as400);
		// With only four arguments, the module passed is null.
		print("validateLicense", checker.validateLicense(args[3], args.length > 4 ? args[4] : null));
		print("getModules", checker.getModules(args[3]));
		// This releases the host connections opened by the checker calls.
		as400.disconnectAllServices();
	}

	private static void print(String job, LicenseChecker.Result result) {
		System.out.println(job + ": ok " + result.isOk() + ", message " + result.getMessage() + ", days before expiration "
				+ result.getDaysBeforeExpiration() + ", max users " + result.getMaxUsers());
	}
}
