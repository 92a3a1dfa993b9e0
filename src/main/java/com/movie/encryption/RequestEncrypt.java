/*
 * Gathers request parameters in a JSONObject through put, then hands its text and the bytes of the
 * extra1 value to a DataEncryption instance; decryptParam does the same for incoming data.
 * putExtra("extra1", ...) must run before encryptParam or decryptParam, which otherwise return "".
 * init discards all gathered parameters. getInstance shares one lazily created instance, but the
 * constructor is also public.
 */
package com.movie.encryption;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestEncrypt {
	private JSONObject JSON_OBJ = null;
	private DataEncryption ENCRYPT_CLS = null;
	private static RequestEncrypt instance;
	private String extra1 = "";

	public static RequestEncrypt getInstance() {
		if (instance == null) instance = new RequestEncrypt();
		return instance;
	}
	
	public RequestEncrypt() {
		this.JSON_OBJ = new JSONObject();
		this.ENCRYPT_CLS = new DataEncryption();
	}
	
	/**
	 * Returns "" for empty data, for an unset extra1, and when UTF-8 encoding fails, because res
	 * keeps its initial "".
	 */
	public String decryptParam(String data) {
		String res = "";
		
		if (TextUtils.isEmpty(data)) return "";
		if (TextUtils.isEmpty(this.extra1)) return "";
		
		try {
			res = this.ENCRYPT_CLS.f2(this.extra1.getBytes("UTF8"), data.getBytes("UTF8"));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	public String encryptParam() {
		String res = "";
		String paramStr = this.JSON_OBJ.toString();
		
		if (TextUtils.isEmpty(paramStr)) return "";
		if (TextUtils.isEmpty(this.extra1)) return "";
		
		try {
			res = this.ENCRYPT_CLS.f1(this.extra1.getBytes("UTF8"), paramStr.getBytes("UTF8"));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * A missing or non-convertible key makes getString throw JSONException, which is printed, and
	 * then null is returned.
	 */
	public String getParam(String key) {
		try {
			return this.JSON_OBJ.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public void init() {
		this.JSON_OBJ = null;
		this.JSON_OBJ = new JSONObject();
	}
	
	
	public void put(String key, String val) {
		try {
			this.JSON_OBJ.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only the key "extra1" is stored. Any other key is silently ignored.
	 */
	public void putExtra(String key, String val) {
		if ("extra1".equals(key)) this.extra1 = val;
	}
	
	
	public String toJsonParam1() {
		return this.JSON_OBJ.toString();
	}
	
	public String toJsonParam2() {
		return encryptParam();
	}
	
	public String toJsonParam3(String data) {
		return decryptParam(data);
	}
	
	public String toJsonParam4(String data) {
		String res = "";
		
		try {
			res = this.ENCRYPT_CLS.f1("".getBytes("UTF8"), data.getBytes("UTF8"));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return res;
	}
}
