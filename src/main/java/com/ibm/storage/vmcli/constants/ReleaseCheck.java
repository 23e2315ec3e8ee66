/*
 * Tells whether a required version number is at or below this build's version number.
 */
package com.ibm.storage.vmcli.constants;

public class ReleaseCheck {

	public static boolean isFuncSupportedInVersion(ReleaseVersion inVRL)
	{
		int compileVRL = Release.VERSION_CHECK;
		// Equal values count as supported: with 80126 built in, 80126 passes and 80127 fails.
		if( compileVRL >= inVRL.getVal()) 
		{
			return true;
		}		
		return false;
	}
}
