/*
 * Serves as the entry screen: it routes to sign-in when no user row is stored, and otherwise
 * revalidates the stored uid and token with the server. A reply with error false refreshes the
 * user's names and email, stores the returned works and opens Home. A reply with error true, a
 * malformed body or a non-network Volley error wipes both stores and sends the user to Sign.
 * Offline or timed-out requests keep the stored data and open Home. It also holds two standalone
 * helpers, one for posting an error message and one for computing the app's signing-key hash.
 */
package com.selranex.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Start extends AppCompatActivity {

	private UserDB userDB;
	private WorkDB workDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userDB = new UserDB(getApplicationContext());
		workDB = new WorkDB(getApplicationContext());

		// exist is true only when the user table has a row.
		if ( userDB.exist() ) {
			// The layout shows only while the server check is pending; each outcome below finishes
			// this activity.
			setContentView(R.layout.activity_start);
			get(userDB.get("UID"), userDB.get("TOKEN"));
		} else {
			startActivity(new Intent(getApplicationContext(), Sign.class));
			finish();
		}
	}

	/**
	 * Posts uid and token, and each listener ends by starting Home or Sign and finishing this
	 * activity.
	 */
	private void get( final String uid, final String token ) {
		StringRequest getData = new StringRequest(Request.Method.POST, "https://app-server.example/app/client/return.php", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject data = new JSONObject(response);

					if ( !data.getBoolean("error") ) {
						JSONArray list = data.getJSONArray("list");
						int size = list.length();

						// Null uid and token are skipped by update, so the stored session values
						// stay as they are.
						userDB.update(null, data.getString("first_name"), data.getString("last_name"), data.getString("email"), null);
						for (int i = 0; i < size; i++) {
							JSONObject object = list.getJSONObject(i);
							// Each work is tagged with the stored UID; the works store is not
							// cleared here before inserting.
							workDB.insert(object.getString("code"), userDB.get("UID"), object.getString("user"), object.getString("candidate"), object.getString("picture"), object.getString("name"), object.getString("date"), object.getString("time"), object.getString("duration"), object.getString("state"));
						}

						startActivity(new Intent(getApplicationContext(), Home.class));
						finish();
					} else {
						// The server rejected the session, so the stored user and works are
						// dropped and sign-in is required again.
						userDB.delete();
						workDB.delete();
						startActivity(new Intent(getApplicationContext(), Sign.class));
						finish();
					}
				} catch (JSONException e) {
					Log.e("Logs", e.toString());
					// A body that fails to parse, or lacks a required key, is treated the same as
					// a rejection.
					userDB.delete();
					workDB.delete();
					startActivity(new Intent(getApplicationContext(), Sign.class));
					finish();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("Logs", error.toString());
				// Offline or timed out, the server gave no answer: the stored user and works stay.
				if (error instanceof NetworkError || error instanceof TimeoutError) {
					startActivity(new Intent(getApplicationContext(), Home.class));
					finish();
					return;
				}
				// Any other Volley error, such as an HTTP error status, ends the stored session.
				userDB.delete();
				workDB.delete();
				startActivity(new Intent(getApplicationContext(), Sign.class));
				finish();
			}
		})
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<>();
				params.put("uid", uid);
				params.put("token", token);
				return params;
			}
		};
		VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(getData);
	}

	/**
	 * Posts the message under the key "error"; the reply is ignored, and a failure is only logged.
	 */
	private void sendError( final String message ) {
		StringRequest error = new StringRequest(Request.Method.POST, "https://base-server.example/base/error.php", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) { }
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("Logs", error.toString());
			}
		})
		{
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<>();
				params.put("error", message);
				return params;
			}
		};
		VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(error);
	}

	/**
	 * Returns null when the package lookup fails. Otherwise it returns the Base64 text, with no
	 * line breaks, of a SHA digest (the SHA-1 alias) of the package's signature.
	 */
	public static String getKeyHash(Context context) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		if (packageInfo == null) {
			return null;
		}
		// Returns on the first signature whose digest succeeds; null is returned only if every one
		// throws.
		for (Signature signature : packageInfo.signatures) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
			} catch (NoSuchAlgorithmException e) {
				Log.w("Logs", "Unable to get MessageDigest. signature=" + signature, e);
			}
		}
		return null;
	}
}
