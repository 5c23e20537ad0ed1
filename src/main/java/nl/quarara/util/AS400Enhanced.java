/*
 * Subclass of the IBM Toolbox AS400 connection whose only addition is a char-array password
 * constructor.
 */
package nl.quarara.util;

import com.ibm.as400.access.AS400;

public class AS400Enhanced extends AS400
{
	private static final long	serialVersionUID	= 2186034215417653374L;

	public AS400Enhanced(String systemName, String userId, char[] password) {
		super(systemName, userId, password);
	}
}
