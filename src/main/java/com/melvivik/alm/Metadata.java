package com.melvivik.alm;

/**
 * Session state shared by the UI and AlmFunctions. The password is kept as a plain String.
 */
public class Metadata {
	String lwssoCookie; // cookie used to maintain session
	/**
	 * After Authenticate, domain always ends with '/'.
	 */
	String domain;
	String userName;
	String password;
	String project;

	String xsrfToken;
	String sessionCookie;

}
