/*
 * Wraps one update descriptor taken from a server JSON reply. The two static factories pull the
 * "updatedata" or "otadata" sub-object. They return null when the key is missing or is not an
 * object; otherwise they build the instance through initData. After that, the setters alone change
 * the fields.
 */
package com.renvozo.smartcamera.data;

import org.json.JSONObject;

public class UpdateDataInfo {

	private int mId;
	private int mUpdateType;
	private String mVersion;
	private String mTitle;
	private String mContent;
	private String mUrl;
	
	public UpdateDataInfo(JSONObject pObject){
		initData(pObject);
	}
	
	private void initData(JSONObject pObject){
		// The opt methods return defaults instead of throwing when a key is missing or has the
		// wrong type. A null pObject throws NullPointerException here.
		mId = pObject.optInt("id");
		mUpdateType = pObject.optInt("updatetype");
		mVersion = pObject.optString("version");
		mTitle = pObject.optString("title");
		mContent = pObject.optString("content");
		mUrl = pObject.optString("url");
	}
	
	public static UpdateDataInfo getUpdateInfoData(JSONObject pObject){
		// optJSONObject returns null both when the key is absent and when its value is not an
		// object, so both cases give a null result.
		JSONObject lObject = pObject.optJSONObject("updatedata");
		if(lObject==null){
			return null;
		}
		return new UpdateDataInfo(lObject);
	}
	
	public static UpdateDataInfo getOtaInfoData(JSONObject pObject){
		JSONObject lObject = pObject.optJSONObject("otadata");
		if(lObject==null){
			return null;
		}
		return new UpdateDataInfo(lObject);
	}

	public int getId() {
		return mId;
	}

	public void setId(int pId) {
		this.mId = pId;
	}

	public int getUpdateType() {
		return mUpdateType;
	}

	public void setUpdateType(int pUpdateType) {
		this.mUpdateType = pUpdateType;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String pVersion) {
		this.mVersion = pVersion;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String pTitle) {
		this.mTitle = pTitle;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String pContent) {
		this.mContent = pContent;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String pUrl) {
		this.mUrl = pUrl;
	}
	
	
}
