/*
 * Lets the user unlock the app by entering a code, which is posted with the app name, version and
 * device ANDROID_ID to an unlock server. This happens on a background thread, and the XML reply is
 * parsed from there. On a "pass" status, the server's unlockhash must equal a local MD5 of
 * ANDROID_ID plus myPepper before it is saved under "unlockhash" in the "btgps100" preferences.
 * testHash later recomputes the same digest to check that saved value. The unlock button and the
 * Enter key both run onClick → performUnlock → postAction → parseXMLDocument → commitUnlockHash.
 * Toasts from the worker thread go through postToast, and the Back key and the market button end
 * the process.
 */
package com.valnovia.btgps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class UnlockActivity extends Activity implements View.OnClickListener, View.OnKeyListener {

	static final String actionURL
		= "http://apps.unlockhost.example/action.php";
	static final String appName = "btgps";
	static final String appVer = "1.00";
	/**
	 * Appended to ANDROID_ID before hashing in both performUnlock and testHash, so both must use
	 * the same value or saved hashes stop matching.
	 */
	static final String myPepper = "8205";

	/**
	 * Assigned in onCreate; commitUnlockHash and testHash depend on onCreate having run first.
	 */
	SharedPreferences myPreferences;

	openAndroidMarketClass mymarketopener;

	//user entry
		String unlockString; 

	/**
	 * Holds the result of the latest performUnlock, assigned from the worker thread that onClick
	 * starts.
	 */
	Boolean attempt = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unlock_entry);
		Button unlockButton = (Button) findViewById(R.id.Button01);
		Button AMButton = (Button) findViewById(R.id.Button02);
		unlockButton.setOnClickListener(this);
		mymarketopener = new openAndroidMarketClass();
		AMButton.setOnClickListener(mymarketopener);
		//EditText perform unlock on enter
		EditText myEditText = (EditText) findViewById(R.id.EditText01);
		myEditText.setOnKeyListener(this);
		//instantiate preferences
		myPreferences = getSharedPreferences("btgps100", MODE_PRIVATE);
	}
	/**
	 * Hashes the text's bytes in the platform default charset and turns the digest into a positive
	 * BigInteger hex string, which has no leading zeros. An odd length gets one "0" prepended:
	 * bytes {0x0a, 0xbc} give 2748, then "abc", then "0abc".
	 */
	public static String hash(String text, String algorithm) throws NoSuchAlgorithmException {
		byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes());
		String result = new BigInteger(1, hash).toString(16);
		return (result.length() % 2) != 0 ? "0" + result : result;
	}
	/**
	 * Opens a market page with ACTION_VIEW, then kills this process right after startActivity.
	 */
	public class openAndroidMarketClass implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://market.android.com/details?id=com.valnovia.btgps_aml"));
			UnlockActivity.this.startActivity(marketIntent);
			
			android.os.Process.killProcess(android.os.Process.myPid());
			
		}
		
	}

	/**
	 * The entry text is read on the UI thread before the thread starts, and the network work runs
	 * off it. The indeterminate dialog is dismissed by the worker once performUnlock returns.
	 */
	public void onClick(View v) {
		EditText myEditText = (EditText) findViewById(R.id.EditText01);
		unlockString =  myEditText.getText().toString();
		final ProgressDialog myProgressDialog = ProgressDialog.show(UnlockActivity.this,
				"Please wait...", "Contacting unlock server...", true);
		new Thread() {
			public void run() {
				attempt = performUnlock(unlockString);
				myProgressDialog.dismiss();
			}
		}.start();
	}
	/**
	 * Returns true only when the status is "pass" and the returned hash matches this device's
	 * digest. Every other outcome posts an error toast and returns false.
	 */
	public boolean performUnlock(String code) {
		//this runs in a thread
		//returns true for unlock
		boolean attempt_result = false;
		HttpResponse myHttpResponse = postAction("activation", appName, appVer, code);
		Document myDocument = parseXMLDocument(myHttpResponse);
		// Kept when no document was parsed, so a missing reply falls through to the "no response"
		// branch.
		String statusString = "other error";
		if(myDocument != null) {
			statusString = myDocument.getElementsByTagName("status").item(0).getFirstChild().getNodeValue();
		}

		if(statusString.equals("pass")) {
			try {
				//get response unlock hash to compare the android id md5 hash
				String mymd5 = hash(
						Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) 
						+ myPepper, "md5");
				String responsemd5 = myDocument.getElementsByTagName("unlockhash").item(0).getFirstChild().getNodeValue();

				// The hash is accepted only if the server produced the same digest as this device,
				// which ties the saved value to this ANDROID_ID.
				if(responsemd5.equals(mymd5)) {
					commitUnlockHash(responsemd5);
					postToast("Success, press back to finish.");
					attempt_result = true;
				} else {
					postToast("Error: Please setup Google/Gmail first; or other error.");
					attempt_result = false;
				}
			} catch (NoSuchAlgorithmException e) {
				// attempt_result is still false here, so an unavailable algorithm counts as a
				// failed unlock.
				e.printStackTrace();
			}
		} else if(statusString.equals("fail")) {
			// On "fail", the server's error element text is shown to the user as it stands.
			String myError = myDocument.getElementsByTagName("error").item(0).getFirstChild().getNodeValue();
			postToast("Error: " + myError);
			attempt_result = false;
		} else {
			postToast("Error: no response");
			attempt_result = false;
		}
		return attempt_result;
	}
	//
	// post an action 
	//
	private HttpResponse postAction(String action, String app, String ver, String code) {
		//initiate some vars
		// the system property points a test run at a local server
		HttpPost myHttpPost = new HttpPost(System.getProperty("btgps.unlock.url", actionURL));
		// Builds a form-encoded POST with five fields. On ClientProtocolException or IOException
		// it returns null, which parseXMLDocument then reports as "Error: Null".
		HttpClient myHttpClient = new DefaultHttpClient();
		HttpResponse myHttpReponse = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("action", action));
			nameValuePairs.add(new BasicNameValuePair("application", app));
			nameValuePairs.add(new BasicNameValuePair("version", ver));
			nameValuePairs.add(new BasicNameValuePair("android_id", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) ));
			nameValuePairs.add(new BasicNameValuePair("code", code));

			myHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			//send everything and return as an http response document
			myHttpReponse = myHttpClient.execute(myHttpPost);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myHttpReponse;
	}
	/**
	 * Returns the parsed document, or null after a short toast naming the exception type. A null
	 * response reaches the NullPointerException catch through getEntity.
	 */
	private Document parseXMLDocument(HttpResponse httpresponse) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not expand entities from the server response
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(httpresponse.getEntity().getContent());
		} catch (IOException e) {
			postToast("Error: ioex");
		} catch (ParserConfigurationException e) {
			postToast("Error: pce");
		} catch (SAXException e) {
			postToast("Error: SAXe");
		} catch (NullPointerException e) {
			postToast("Error: Null");
		}
		return doc;
	}
	private void commitUnlockHash(String hash) {
		SharedPreferences.Editor prefEditor = myPreferences.edit();
		prefEditor.putString("unlockhash", hash);
		// commit writes synchronously, which is acceptable here because this runs on the worker
		// thread.
		prefEditor.commit();
	}
	/**
	 * performUnlock and parseXMLDocument run off the UI thread, so the toast is posted with
	 * runOnUiThread and uses the application context.
	 */
	private void postToast(final String string) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast errorToast = Toast.makeText(getApplication(), string, Toast.LENGTH_LONG);
				errorToast.show();
			}
		});

	}
	//
	//   key events for editText1 back and enter key press
	//
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Back ends the whole process, and Enter reuses the button's onClick through performClick.
		// Other keys return false so the EditText still handles them.
		boolean returnBool = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			android.os.Process.killProcess(android.os.Process.myPid());
			returnBool = true;
		} else if(keyCode == KeyEvent.KEYCODE_ENTER) {
			Button unlockButton = (Button) findViewById(R.id.Button01);
			unlockButton.performClick();
			returnBool = true;
		}
		return returnBool;
	}
	/**
	 * Recomputes the device digest and compares it with the saved one. The "none" default never
	 * equals a hex digest, so no saved unlock gives false. If hashing throws, mymd5 stays empty.
	 */
	public boolean testHash() {
		String unlockString = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) + myPepper;
		String prefHash = myPreferences.getString("unlockhash", "none");
		String mymd5 = "";
		try {
			mymd5 = hash(unlockString, "md5");
		} catch(Exception e) {}
		if(prefHash.equals(mymd5)) {
			return true;
		} else {
			return false;
		}
	}
}
