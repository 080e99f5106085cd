/*
 * Serializable bean holding one tenant user's record as plain fields with getters and setters,
 * plus string constants spelling out the field names and a table name. UserCacheManagerUtils
 * caches objects through Java serialization, and getUserCache casts the deserialized bytes to this
 * type, so the serialized form of this class must stay compatible with bytes already stored.
 */
package com.teltenor.framework.idmclient.cas.logout.entity;

import java.io.Serializable;

public class TenantUser implements Serializable  {
	/**
	 * Fixed so bytes serialized by an earlier build still deserialize; changing it makes
	 * byteToObject fail on old entries, log the error and return null, so cached users read as
	 * misses.
	 */
	private static final long serialVersionUID = -1914085242391723321L;
	private String userId;
	private String companyId;
	private String departmentId;
	private String registerDate;
	private String salt;
	private String tenantId;
	/**
	 * Primitive, so an unset value reads as 0 and cannot be told apart from an explicit 0;
	 * userStates and loginTs behave the same way.
	 */
	private int typeId;
	private String userAvator;
	private String userCode;
	private String userEmail;
	private String userMobile;
	private String userName;
	private String userPassword;
	private int userStates;
	private long loginTs;
	private String systemId;
	private String sourceId;
	private String pwdstarttime;
	private String secretKey;
	private String outDate;
	/**
	 * Boxed Integer, unlike typeId and userStates, so it stays null until set; unboxing the
	 * getter's result into an int throws NullPointerException in that case.
	 */
	private Integer mailValidatect;
	private String apps;

	/**
	 * Has no name constant below, and its accessors are isAuthed and setAuthed rather than get/set
	 * names.
	 */
	private boolean isAuthed;

	/**
	 * Each constant holds the exact spelling of the matching field name, including lowercase forms
	 * such as pwdstarttime, so any lookup by these strings must match the field names character
	 * for character.
	 */
	public static final String USERID = "userId";
	public static final String COMPANYID = "companyId";
	public static final String DEPARTMENTID = "departmentId";
	public static final String REGISTERDATE = "registerDate";
	public static final String SALT = "salt";
	public static final String TENANTID = "tenantId";
	public static final String TYPEID = "typeId";
	public static final String USERAVATOR = "userAvator";
	public static final String USERCODE = "userCode";
	public static final String USEREMAIL = "userEmail";
	public static final String USERMOBILE = "userMobile";
	public static final String USERNAME = "userName";
	public static final String USERPASSWORD = "userPassword";
	public static final String USERSTATES = "userStates";
	public static final String LOGINTS = "loginTs";
	public static final String SYSTEMID = "systemId";
	public static final String SOURCEID = "sourceId";
	public static final String PWDSTARTTIME = "pwdstarttime";
	public static final String SECRETKEY = "secretKey";
	public static final String OUTDATE = "outDate";
	public static final String MAILVALIDATECT = "mailValidatect";

	public static final String APPS = "apps";

	/**
	 * A table name kept next to the field-name constants; nothing in this class reads it.
	 */
	public static final String TABLENAME = "pub_tenant_user";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(String departmentId) {
		this.departmentId = departmentId;
	}

	public String getRegisterDate() {
		return registerDate;
	}

	public void setRegisterDate(String registerDate) {
		this.registerDate = registerDate;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getUserAvator() {
		return userAvator;
	}

	public void setUserAvator(String userAvator) {
		this.userAvator = userAvator;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserMobile() {
		return userMobile;
	}

	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public int getUserStates() {
		return userStates;
	}

	public void setUserStates(int userStates) {
		this.userStates = userStates;
	}

	public void setLoginTs(long loginTs) {
		this.loginTs = loginTs;
	}

	public long getLoginTs() {
		return loginTs;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String soureceId) {
		this.sourceId = soureceId;
	}

	public String getPwdstarttime() {
		return pwdstarttime;
	}

	public void setPwdstarttime(String pwdstarttime) {
		this.pwdstarttime = pwdstarttime;
	}

	public String getApps() {
		return apps;
	}

	public void setApps(String apps) {
		this.apps = apps;
	}

	public boolean isAuthed() {
		return isAuthed;
	}

	public void setAuthed(boolean isAuthed) {
		this.isAuthed = isAuthed;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getOutDate() {
		return outDate;
	}

	public void setOutDate(String outDate) {
		this.outDate = outDate;
	}

	public Integer getMailValidatect() {
		return mailValidatect;
	}

	public void setMailValidatect(Integer mailValidatect) {
		this.mailValidatect = mailValidatect;
	}

}
