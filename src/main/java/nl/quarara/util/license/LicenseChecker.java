/*
 * Checks a product license on an IBM i system by preparing the job with CL commands through
 * CommandCall and then executing Lci006Adapter. validateLicense and getModules share the same
 * request setup and early exits: a failed call or a returned error text ends with only a message,
 * and otherwise the expiry date is checked before the Result is filled. validateLicense also
 * requires the module to appear in the returned module list and reports the user limit, while
 * getModules returns the raw module list as the message. The library list is adjusted before the
 * adapter is built and executed.
 */
package nl.quarara.util.license;

import com.ibm.as400.access.CommandCall;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import nl.quarara.util.AS400Enhanced;

public class LicenseChecker implements Serializable
{
	private static final long	serialVersionUID	= -493959621628383761L;

	protected AS400Enhanced	as400;

	/**
	 * Extra library added to the job's library list before each call; setting it to null through
	 * setCentralLibrary skips that ADDLIBLE.
	 */
	protected String				centralLibrary	= "IBSNLCENV";
	
	/**
	 * Keys stored as the Result message on early exits; otherwise the message holds text from the
	 * host program or, in getModules, the module list.
	 */
	public static final String CALL_TO_LICENSE_CHECKER_FAILED	= "call_to_licensechecker_failed";
	public static final String NO_LICENSE_FOR_MODULE			= "no_license_for_module";
	public static final String LICENSE_EXPIRED					= "license_expired";
	public static final String DAYS_BEFORE_LICENSE_EXPIRES		= "days_before_license_expires";

	public LicenseChecker(AS400Enhanced as400) {
		this.as400 = as400;
	}

	public Result validateLicense(String application, String module) throws Exception {
		CommandCall cmd = new CommandCall(as400);
		cmd.run("CHGJOB INQMSGRPY(*DFT)");
		cmd.run("ADDLIBLE QGPL");
		if(centralLibrary != null) {
			cmd.run("ADDLIBLE "+centralLibrary);
		}
		Lci006Adapter adapter = new Lci006Adapter(as400);
		adapter.setPIPKID(application);
		adapter.setPISTCD("2");
		adapter.setPIUSER(as400.getUserId());
		// salt values derived from the current time of day (hhmmss)
		long factor = 140152;
		Calendar cal = Calendar.getInstance();
		// Time of day packed as hhmmss, e.g. 14:07:09 gives 14*10000+7*100+9 = 140709; the first
		// salt below equals (time+1)*factor and the second time+factor.
		long time = cal.get(Calendar.HOUR_OF_DAY)*10000+cal.get(Calendar.MINUTE)*100+cal.get(Calendar.SECOND);
		adapter.setPIACT("2");
		adapter.setPISLT1(new BigDecimal(time*factor+factor));
		adapter.setPISLT2(new BigDecimal(time + factor));
		Result result = new Result();
		if(!adapter.execute()) {
			result.setMessage(CALL_TO_LICENSE_CHECKER_FAILED);
			return result;
		}
		String message = adapter.getPOFOUT().trim();
		// Non-empty output text ends the check with that text as the message, unless the code
		// field is "05", in which case processing continues to the module and expiry checks.
		if(message.length() > 0 && !adapter.getPOFTCD().equals("05")) {
			result.setMessage(message);
			return result;
		}
		boolean ok;
		if(module != null) {
			ok = checkModule(module, adapter.getPOMODS(), result);
			if(!ok) {
				return result;
			}
		}
		// A zero or negative validity date skips the expiry check entirely.
		if(adapter.getPOVDAT().intValue() > 0) {
			ok = checkExpirationDate(adapter.getPOVDAT().intValue(), result);
			if(!ok) {
				return result;
			}
		}
		// Reached only when every check passed; an expiry within 30 days returns earlier, so such
		// a result has no user count and ok stays false.
		result.setMaxUsers(adapter.getPOAANT().intValue());
		result.setOk();
		return result;
	}

	public Result getModules(String application) throws Exception {
		CommandCall cmd = new CommandCall(as400);
		cmd.run("CHGJOB INQMSGRPY(*DFT)");
		cmd.run("ADDLIBLE QGPL");
		if(centralLibrary != null) {
			cmd.run("ADDLIBLE "+centralLibrary);
		}
		Lci006Adapter adapter = new Lci006Adapter(as400);
		adapter.setPIPKID(application);
		adapter.setPISTCD("2");
		adapter.setPIUSER(as400.getUserId());
		long factor = 140152;
		Calendar cal = Calendar.getInstance();
		long time = cal.get(Calendar.HOUR_OF_DAY)*10000+cal.get(Calendar.MINUTE)*100+cal.get(Calendar.SECOND);
		adapter.setPIACT("2");
		adapter.setPISLT1(new BigDecimal(time*factor+factor));
		adapter.setPISLT2(new BigDecimal(time + factor));
		Result result = new Result();
		if(!adapter.execute()) {
			result.setMessage(CALL_TO_LICENSE_CHECKER_FAILED);
			return result;
		}
		String message = adapter.getPOFOUT().trim();
		if(message.length() > 0 && !adapter.getPOFTCD().equals("05")) {
			result.setMessage(message);
			return result;
		}
		if(adapter.getPOVDAT().intValue() > 0) {
			boolean ok = checkExpirationDate(adapter.getPOVDAT().intValue(), result);
			if(!ok) {
				return result;
			}
		}
		
		// The packed string of three-character module codes is returned unchanged in the message
		// field.
		result.setMessage(adapter.getPOMODS());
		result.setOk();
		
		return result;
	}

	private boolean checkModule(String module, String modules, Result result) throws Exception {
		ArrayList<String> mods = new ArrayList<String>();
		// Splits the packed list into three-character codes, so "ABCDEF" yields ABC and DEF; the
		// module must equal one code exactly.
		for (int i = 0; i < modules.length(); i += 3) {
			mods.add(modules.substring(i, i + 3));
		}
		if(!mods.contains(module)){
			result.setMessage(NO_LICENSE_FOR_MODULE);
			return false;
		}
		return true;
		
	}

	private boolean checkExpirationDate(int iDate, Result result) throws Exception {
		String sDate = String.valueOf(iDate);
		// The value is day, month, four-digit year; a one-digit day leaves only 7 digits, so a
		// zero is prefixed to keep the offsets 0, 2 and 4 valid.
		if(sDate.length()==7)
			sDate='0'+sDate;
		int dd = Integer.parseInt(sDate.substring(0,2));
		int mm = Integer.parseInt(sDate.substring(2,4));
		int yyyy = Integer.parseInt(sDate.substring(4));
		GregorianCalendar gc = new GregorianCalendar();
		// Only year, month and day are set, so the time of day stays at the current time; Calendar
		// months are zero-based, hence mm-1.
		gc.set(yyyy, mm-1, dd);
		Date date = gc.getTime();
		Date now = new Date();
		if(!now.before(date)) {
			result.setMessage(LICENSE_EXPIRED);
			return false;
		}
		int days = getDays(now, date);
		// Thirty days or fewer left is reported as a non-ok result carrying the day count.
		if(days<=30) {
			result.setMessage(DAYS_BEFORE_LICENSE_EXPIRES);
			result.setDaysBeforeExpiration(days);
			return false;
		}
		return true;
	}

	private int getDays(Date date1, Date date2) {
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(date1);
		gc2.setTime(date2);
		int days = 0;
		// Counts by stepping one day at a time until the first date is no longer before the
		// second, so a gap of two and a half days counts as 3.
		while(gc1.before(gc2)) {
			gc1.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return days;
	}

	/**
	 * Outcome holder: ok starts false and only setOk makes it true; message, day count and user
	 * limit stay null or zero unless set.
	 */
	public class Result implements Serializable {
		private static final long	serialVersionUID	= 6724632589800366619L;
		
		private boolean ok = false;
		private String message;
		private int daysBeforeExpiration = 0;
		private int maxUsers = 0;
		public boolean isOk() {
			return ok;
		}
		public boolean isNOTOk() {
			return !ok;
		}
		public void setOk() {
			this.ok = true;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		public int getDaysBeforeExpiration() {
			return daysBeforeExpiration;
		}
		public void setDaysBeforeExpiration(int daysBeforeExpiration) {
			this.daysBeforeExpiration = daysBeforeExpiration;
		}
		public int getMaxUsers() {
			return maxUsers;
		}
		public void setMaxUsers(int maxUsers) {
			this.maxUsers = maxUsers;
		}
	}

	public void setCentralLibrary(String centralLibrary) {
		this.centralLibrary = centralLibrary;
	}
}
