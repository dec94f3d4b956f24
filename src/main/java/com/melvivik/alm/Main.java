package com.melvivik.alm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Holds settings in static fields. JFrameUI inherits them and reads domain after setUp has filled
 * it.
 */
public class Main {

	public static String signInUrl;
	public static String getProjectUrl;
	public static String domain;

	public void setUp(){
		Properties properties = new Properties();
		// The name has no leading slash, so the file is looked up next to this class in
		// com/melvivik/alm.
		try (InputStream is = this.getClass().getResourceAsStream("urlProperty.properties")) {
			properties.load(is);
			// A key absent from the file leaves its field null.
			signInUrl = properties.getProperty("signInUrl");
			getProjectUrl = properties.getProperty("getProjectUrl");
			domain = properties.getProperty("domain");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		Main obj=new Main();
		// setUp must come before building JFrameUI, because the UI copies domain when it is shown.
		obj.setUp();
		JFrameUI awtUI = new JFrameUI();
		awtUI.showWindow();
	}
}
