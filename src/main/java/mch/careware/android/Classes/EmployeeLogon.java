/*
 * Holds one employee's logon name, password, password expiry and default-password flag, plus an
 * ordered set of UserAccess entries. bindData sets all four logon values through their setters,
 * and the access set can be replaced whole or rebuilt from an array.
 */
package mch.careware.android.Classes;

import java.util.Date;
import java.util.LinkedHashSet;

public class EmployeeLogon{
	private String logonName;
	private String logonPassword;
	private Date passwordValidTo;
	private Boolean passwordIsDefault;
	/**
	 * Starts as an empty set, so getUserAccess returns non-null until a setter stores null.
	 */
	private LinkedHashSet<UserAccess> userAccessSet = new LinkedHashSet<UserAccess>();

	/**
	 * Sets all logon data at once.
	 */
	public void bindData(String logonName, String logonPassword, Date passwordValidTo, Boolean passwordIsDefault){
		setLogonName(logonName);
		setLogonPassword(logonPassword);
		setPasswordValidTo(passwordValidTo);
		setPasswordIsDefault(passwordIsDefault);
	}

	public void setLogonName(String logonName){
		this.logonName = logonName;
	}

	public String getLogonName(){
		return this.logonName;
	}

	public void setLogonPassword(String logonPassword){
		this.logonPassword = logonPassword;
	}

	public String getLogonPassword(){
		return this.logonPassword;
	}

	public void setPasswordValidTo(Date passwordValidTo){
		this.passwordValidTo = passwordValidTo;
	}

	public Date getPasswordValidTo(){
		return this.passwordValidTo;
	}

	public void setPasswordIsDefault(Boolean passwordIsDefault){
		this.passwordIsDefault = passwordIsDefault;
	}

	public Boolean getPasswordIsDefault(){
		return this.passwordIsDefault;
	}

	public LinkedHashSet<UserAccess> getUserAccess(){
		return this.userAccessSet;
	}

	/**
	 * Keeps the caller's set object itself, so later changes to it show through getUserAccess.
	 */
	public void setUserAccess(LinkedHashSet<UserAccess> userAccessSet){
		this.userAccessSet = userAccessSet;
	}

	/**
	 * A null array stores null rather than an empty set; otherwise entries that are equal collapse
	 * to one, keeping first-seen order.
	 */
	public void setUserAccess(UserAccess[] userAccess){
		if(userAccess == null){
			this.userAccessSet = null;
		}else{
			this.userAccessSet = new LinkedHashSet<UserAccess>();

			for(UserAccess access : userAccess){
				this.userAccessSet.add(access);
			}
		}
	}
}
