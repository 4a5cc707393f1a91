/*
 * Turns a camera reply, as raw bytes or text, into a response holding the numeric code, the
 * description and the whole parsed JSON object, then reads typed values, media lists, face
 * rectangles and video details out of that object. A failed parse still returns a response, with
 * code RSP_FAIL and no JSON object, so the accessors must cope with a null object: each catches
 * the error and returns null or a sentinel instead of throwing. The media lists tag every entry
 * with the current camera MAC and a key built from it.
 */
package com.renvozo.smartcamera.controller;

import android.graphics.Rect;
import android.util.Log;

import com.renvozo.smartcamera.data.MediaInfo;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CameraRespond
{
	public static final String TAG = "CameraRespond";
	public final static String ENCODER_TYP_UTF_8 = "UTF-8";

	public JSONObject jObject;
	
	public static final int PARSE_JSON_SAVE_IN_TYPE = 1;
	public static final int PARSE_JSON_GET_OUT_TYPE = 2;
	
	public static int RSP_OK = 0;
    public static int RSP_FAIL = 1;
    public static int RSP_BUSY = 2;
    public static int RSP_TIMEOUT = 3;

    public int code;
    public String desc;
    
	public CameraRespond() {
	}
	
	public CameraRespond(int code,String desc,JSONObject jsonObj) {
		this.code = code;
		this.desc = desc;
		this.jObject = jsonObj;
	}

    /**
     * Casts each byte straight to a char with no charset decoding; null input gives null rather
     * than a failed response.
     */
    public static CameraRespond parseCameraResponse(byte[] data) {
		if (null != data) {
			StringBuilder strB = new StringBuilder();
			for(int i=0; i<data.length; i++)
			{
				strB.append((char)data[i]);
			}
			return parseCameraResponse(strB.toString());
		}
		return null;
	}
	   
    public static CameraRespond parseCameraRespond(byte[] data, String charsetName) {
        CameraRespond respond = null;
        // Null data, a null charset name or a charset the platform does not support all give null
        // instead of a response.
        if (data != null && charsetName != null && Charset.isSupported(charsetName)) {
            String string = new String(data, Charset.forName(charsetName));
            respond = parseCameraResponse(string);
        }
        return respond;
    }

	/**
	 * The code starts as RSP_FAIL and is only overwritten once both "code" and "desc" have been
	 * read, so a reply missing "desc" still reports failure with no JSON object attached.
	 */
	public static CameraRespond parseCameraResponse(String data) {
		CameraRespond rsp = new CameraRespond();
		rsp.code = CameraRespond.RSP_FAIL;
		try {				
			JSONTokener jsonParser = new JSONTokener(data);
			JSONObject jsonObj = (JSONObject) jsonParser.nextValue();			
			int code = jsonObj.getInt("code");
			rsp.desc = jsonObj.getString("desc");
			rsp.code = code;
			rsp.jObject = jsonObj;
		} catch (JSONException ex) {
			ex.printStackTrace();
			Log.d(TAG, "xxxdump len:>>" + data.length());
			Log.d(TAG, "xxxdump>>" + data);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "xxxdump len:>>" + data.length());
			Log.d(TAG, "xxxdump>>" + data);
		}

		Log.d(TAG, "xxxdump>>" + data);
		return rsp;
	}

    /**
     * True only when the reply's "code" is 0; text that is not valid JSON gives false.
     */
    public static boolean parseUploadResponseCode(String info) {
        boolean isSuccess = false;
        try {
            JSONObject jsonObj = new JSONObject(info);
            Log.d(TAG, "Upload finish Code>>>>" + jsonObj.get("code"));

            isSuccess = ((Integer) jsonObj.get("code")).intValue() == 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

	public String getString(String key) {
		try {
			return this.jObject.getString(key);
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * -99999 marks a missing key, a non-integer value or a response with no JSON object.
	 */
	public int getInt(String key) {
		try {
			return this.jObject.getInt(key);
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -99999;
	}
	
	/**
	 * An empty array gives an empty list, while a missing key gives null rather than a partial
	 * list.
	 */
	public ArrayList<String> getStringArrayList(String key) {
		ArrayList<String> listArray = new ArrayList<String>();
		try {
			JSONArray array = this.jObject.getJSONArray(key);
			for(int i = 0; i < array.length(); ++i) {
				listArray.add(array.getString(i));
			}
			
			return listArray;
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public ArrayList<MediaInfo> getMediaArrayList(String key) {
		ArrayList<MediaInfo> listArray = new ArrayList<MediaInfo>();
		try {
			JSONArray array = this.jObject.getJSONArray(key);
			for(int i = 0; i < array.length(); ++i) {
				// A missing or unreadable "ct" leaves the time at 0 rather than dropping the
				// entry, but a missing "n" aborts the whole loop and the method returns null.
				long time = 0;				
				JSONObject mediaJsonObject = (JSONObject) array.get(i);
				
				try {
					time = mediaJsonObject.getLong("ct");
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				String fileName = mediaJsonObject.getString("n");
				MediaInfo info = new MediaInfo(fileName, fileName, time);
				info.setCameraMac(CameraInfo.getCameraMac());
                // The key joins the file name, the creation date value and the camera MAC, so the
                // same name from two cameras stays distinct.
                String mediaKey = info.getMediaFileName() + info.getMediaCreateDateValue() + info.getCameraMac();
                info.setMediaKey(mediaKey);
				listArray.add(info);
			}
			
			return listArray;
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	public ArrayList<MediaInfo> getMediaArrayListBySplitFileName(String key) {
		ArrayList<MediaInfo> listArray = new ArrayList<MediaInfo>();
		try {
			JSONArray array = this.jObject.getJSONArray(key);
			// Walks the array from its end, so the returned list is the reverse of the camera's
			// order; these keys leave out the time.
			for(int i = array.length()-1; i >= 0; --i) {
				String fileName = array.getString(i);				
				MediaInfo info = new MediaInfo(fileName, fileName);
				info.setCameraMac(CameraInfo.getCameraMac());
                String mediaKey = info.getMediaFileName() + info.getCameraMac();
                info.setMediaKey(mediaKey);
				listArray.add(info);
			}
			
			return listArray;
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public ArrayList<MediaInfo> getMediaArrayListByNoTime(String key) {
		ArrayList<MediaInfo> listArray = new ArrayList<MediaInfo>();
		try {
			JSONArray array = this.jObject.getJSONArray(key);
			// One timestamp, taken before the loop, is given to every entry, since the reply
			// carries no times.
			long time = System.currentTimeMillis();

			for(int i = array.length()-1; i >= 0; --i) {
				String fileName = array.getString(i);				
				MediaInfo info = new MediaInfo(fileName, fileName, time);
				info.setCameraMac(CameraInfo.getCameraMac());
                String mediaKey = info.getMediaFileName() + info.getCameraMac();
                info.setMediaKey(mediaKey);
				listArray.add(info);
			}
			
			return listArray;
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public CameraMediaInfo getCameraMediaInfo() {
		CameraMediaInfo info = new CameraMediaInfo();
		try {
			info.w = this.jObject.getInt("w");
			info.h = this.jObject.getInt("h");
			info.vts = this.jObject.getInt("vts");
			// A zero "vts" is replaced by 9000 so the division below cannot divide by zero.
			if (0 == info.vts) {
				info.vts = 9000;
			}
			// Integer division: dur 27000 with vts 9000 gives 3, and 26999 gives 2. Any missing
			// key makes the whole result null.
			info.dur = this.jObject.getInt("dur") / info.vts;
		} catch (JSONException ex) {
			ex.printStackTrace();
			info = null;
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}
		
		return info;
	}

	
	public Rect[] getFaceRect() {
		try {
			JSONArray array = this.jObject.getJSONArray("face");
			// Both an empty "face" array and any parse failure give null, so callers never see an
			// empty array.
			if (0 != array.length()) {
				Rect[] faces = new Rect[array.length()];
				for(int i = 0; i < array.length(); ++i) {
					JSONObject oneRect = (JSONObject) array.get(i);
					Rect rect = new Rect();
					rect.left = oneRect.getInt("l");
					rect.top = oneRect.getInt("t");
					rect.right = oneRect.getInt("r");
					rect.bottom = oneRect.getInt("b");
					faces[i] = rect;
				}
				return faces;
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
