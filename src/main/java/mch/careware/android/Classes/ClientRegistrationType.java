/*
 * Integer codes for the two client registration kinds, contract team and zop team.
 */
package mch.careware.android.Classes;

public class ClientRegistrationType
{
	public static final int ContractTeam = 1;
	public static final int ZopTeam = 2;
}
