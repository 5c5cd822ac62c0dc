/*
 * Reads localized strings for the HTML pages from a JSON file in assets at
 * www/strings/<language>/resources.resjson. It picks the folder from the device locale and falls
 * back to "en" when that folder's file is missing. It also extracts the integer errorCode from
 * JSON result strings.
 */
package dalvolor.printingframework;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	static String BASE_PATH_LANGUAGE_FILE = "www/strings/";
	static String LANGUAGE_FILE_RESOURCE_NAME = "resources.resjson";
	static String FILE_SEPERATOR = "/";
	static String DEFAULT_LANGUAGE = "en";
	
	  public static String getValueFromAssetString(Context context, String key) {
	  		String jsonText = null;
	  		String SEPERATOR = null;
	  		Locale loc = Locale.getDefault();
	  		String language = loc.getLanguage();
	  		String country = loc.getCountry().toLowerCase();
	  		 String path = null;
	  		// Only Chinese adds the country, in lower case: a zh_CN locale looks for "zh-cn",
	  		// while fr_FR looks for just "fr".
	  		if( "zh".equals(language)) {
	  			SEPERATOR = "-";
	  			String languageAndCountry = language + SEPERATOR + country;
	  			language = languageAndCountry;
	  		}
	  		// The "en" file is assumed to exist; if it does not, the open below throws and null is
	  		// returned.
	  		if(isSupportedLanguage(context, language)) {
	  			path = BASE_PATH_LANGUAGE_FILE + language + FILE_SEPERATOR + 
	  					LANGUAGE_FILE_RESOURCE_NAME;
	  		} else {
	  			language = DEFAULT_LANGUAGE;
	  			path = BASE_PATH_LANGUAGE_FILE + language + FILE_SEPERATOR + 
	  					LANGUAGE_FILE_RESOURCE_NAME;
	  		}
	  		InputStream is;
	  		int size;
	  		  try {
	  		  	is = context.getAssets().open(path);
	  		  	// available() is taken as the whole file size, and the file is filled by a single
	  		  	// read into a buffer of that size.
	  		  	size = is.available();
	  		  	byte[] buffer = new byte[size];
	  		  	is.read(buffer);
	  		  	is.close();
	  		  	jsonText = new String(buffer, "UTF-8");
	  		  	JSONObject object = new JSONObject(jsonText);
	  		  	// A missing key makes getString throw, so the method returns null.
	  		  	return object.getString(key);
	  		  } catch (IOException ex) {
	  		    ex.printStackTrace();
	  		    return null;
	  		  } catch (JSONException e) {
				e.printStackTrace();
				 return null;
			}
	 }
	  
	  /**
	   * A language counts as supported when its file can be opened; a missing asset makes open
	   * throw IOException, which gives false.
	   */
	  public static boolean isSupportedLanguage(Context context, String languageAndCountry) {
	  		String path = BASE_PATH_LANGUAGE_FILE + languageAndCountry + FILE_SEPERATOR + 
	  				LANGUAGE_FILE_RESOURCE_NAME;
	  		InputStream is = null;
	  		boolean isSupported = false;
	  		try {
	  		  	is = context.getAssets().open(path);
	  		  	isSupported =  is!= null ? true:false;
	  		  	is.close();
	  		
	  		  } catch (IOException e) {
	  		  	isSupported = false;
	  		  }
	  		  return isSupported;
	  	}
	  
	  public static int getErrorCode(String data)
	    {
	        // The value 999 is returned when the data is null, is not JSON, or has no integer
	        // errorCode, since every Exception is caught.
	        int errorCode = 999;
	        try
	        {
	            JSONObject jsonObj = new JSONObject(data);
	            errorCode = jsonObj.getInt("errorCode");
	        }
	        catch (Exception e)
	        {

	        }
	        return errorCode;
	    }
	}
