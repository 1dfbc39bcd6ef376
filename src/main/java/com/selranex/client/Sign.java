/*
 * Runs the sign-in screen, where Facebook or Google login supplies a provider id, names and email.
 * Both paths end in sendToServer, which posts them to SIGN_URL while a fading overlay covers the
 * screen. A success reply replaces the stored user row, clears and refills the works store, and
 * then opens Home. onActivityResult must pass every result to the Facebook callbackManager, and it
 * sends only GOOGLE_SIGN_IN_CODE results to the Google handler. Any failure shows a toast, hides
 * the overlay and leaves the user on this screen.
 */
package com.selranex.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sign extends AppCompatActivity {

	private static final String SIGN_URL = "https://app-server.example/app/client/sign.php";
	private static final String BASE_LIST_URL = "https://base-server.example/base/client/list.php";

	private UserDB userDB;
	private WorkDB workDB;
	/**
	 * Both fades last 150 ms; showLoad plays fadeIn and hideLoad plays fadeOut on the overlay.
	 */
	private Animation fadeIn, fadeOut;
	/**
	 * This overlay's visibility, GONE or VISIBLE, is the only state that showLoad and hideLoad
	 * check.
	 */
	private RelativeLayout load;
	private LinearLayout facebook, google, phone;

	private CallbackManager callbackManager;
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * onActivityResult matches this code to tell the Google sign-in result apart from the Facebook
	 * one.
	 */
	private final int GOOGLE_SIGN_IN_CODE = 1234;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		userDB = new UserDB(getApplicationContext());
		workDB = new WorkDB(getApplicationContext());
		initAnimation();

		facebook = (LinearLayout) findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks only for the email permission; the outcome comes back through
				// onActivityResult to the callback registered below.
				LoginManager.getInstance().logInWithReadPermissions(Sign.this, Collections.singletonList("email"));
			}
		});

		google = (LinearLayout) findViewById(R.id.google);
		google.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleSign();
			}
		});

		// onActivityResult calls this manager for every result, so it has to be built here in
		// onCreate.
		callbackManager = CallbackManager.Factory.create();
		// requestEmail is needed for account.getEmail() in googleSignResult to be filled.
		mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// After a Facebook login, this asks the Graph API for the signed-in user's
				// profile; the callback runs once the async request finishes.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						try {
							// A failed Graph request hands no object, only the error in the response.
							if (object == null) throw new JSONException("no profile");
							// org.json's getString throws JSONException when a key is missing or
							// null, so that case lands in the catch. An empty email only shows a
							// toast, and nothing is sent.
							if (object.getString("email") != null && object.getString("email").length() > 0) {
								sendToServer("FACEBOOK", object.getString("id"), object.getString("first_name"), object.getString("last_name"), object.getString("email"));
							} else {
								Toast.makeText(Sign.this, "Correo electrónico inválido", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e("Logs", e.toString());
							Toast.makeText(Sign.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
						}
					}
				});

				Bundle bundle = new Bundle();
				// These are the fields the callback above reads; the request is sent only after
				// they are set.
				bundle.putString("fields", "id,name,first_name,last_name,email");
				request.setParameters(bundle);
				request.executeAsync();
			}

			// Cancel and error do nothing, so the screen stays as it was.
			@Override
			public void onCancel() { }

			@Override
			public void onError(FacebookException error) { }
		});

		load = (RelativeLayout) findViewById(R.id.load);

		TextView term = (TextView) findViewById(R.id.term);
		term.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the terms page in an external viewer through ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-server.example/terms.php"));
				startActivity(intent);
			}
		});

	}

	private void initAnimation() {
		fadeIn = new AlphaAnimation(0.0f , 1.0f );
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(150);

		fadeOut = new AlphaAnimation( 1.0f , 0.0f );
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(150);
	}

	private void showLoad() {
		// The guard turns repeat calls into no-ops, so the fade does not restart while the overlay
		// is already up. The status bar turns black only on API 21 and above, where
		// setStatusBarColor exists.
		if( load.getVisibility() == View.GONE ) {
			if (Build.VERSION.SDK_INT >= 21) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(R.color.black));
			}
			load.startAnimation(fadeIn);
			load.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoad() {
		// Mirrors showLoad: it restores the grey status bar and fades the overlay out, and only
		// when the overlay is showing.
		if( load.getVisibility() == View.VISIBLE ) {
			if (Build.VERSION.SDK_INT >= 21) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(getResources().getColor(R.color.grey_lighten_2));
			}
			load.startAnimation(fadeOut);
			load.setVisibility(View.GONE);
		}
	}

	private void googleSign() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		// The chosen account comes back in onActivityResult under GOOGLE_SIGN_IN_CODE.
		startActivityForResult(signInIntent, GOOGLE_SIGN_IN_CODE);
	}

	private void googleSignResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult rethrows a failed or cancelled sign-in as ApiException; its status code is
			// logged.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			sendToServer("GOOGLE", account.getId(), account.getGivenName(), account.getFamilyName(), account.getEmail());
		} catch (ApiException e) {
			Toast.makeText(this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
			Log.w("Logs", "signInResult:failed code=" + e.getStatusCode());
		}
	}

	/**
	 * Shows the overlay, then posts the five values as a form. The overlay is hidden only on the
	 * failure paths, because success leaves the activity through next().
	 */
	private void sendToServer( final String type, final String id, final String first_name, final String last_name, final String email ) {
		showLoad();
		StringRequest createUser = new StringRequest(Request.Method.POST, SIGN_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject data = new JSONObject(response);
					// A reply with error false must also hold a "data" object with uid, names,
					// email and token, plus a "list" array; any missing key throws JSONException,
					// which the catch handles.
					if ( !data.getBoolean("error") ) {
						JSONObject user = data.getJSONObject("data");
						JSONArray list = data.getJSONArray("list");
						int size = list.length();

						// Creates the single user row, or overwrites it, with the server's values,
						// token included.
						userDB.insert(user.getString("uid"), user.getString("first_name"), user.getString("last_name"), user.getString("email"), user.getString("token"));
						// Clearing first leaves the works store with only this reply's list. For
						// example, a list of 3 items gives exactly 3 inserts below.
						workDB.delete();

						for (int i = 0; i < size; i++) {
							JSONObject object = list.getJSONObject(i);
							// Each work is tagged with the UID that was just stored, read back
							// from userDB.
							workDB.insert(object.getString("code"), userDB.get("UID"), object.getString("user"), object.getString("candidate"), object.getString("picture"), object.getString("name"), object.getString("date"), object.getString("time"), object.getString("duration"), object.getString("state"));
						}
						next();
					} else {
						Toast.makeText(Sign.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
						hideLoad();
					}
				} catch (JSONException e) {
					Log.e("Logs", e.toString());
					Toast.makeText(Sign.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
					hideLoad();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("Logs", error.toString());
				Toast.makeText(Sign.this, "Ocurrió un error", Toast.LENGTH_SHORT).show();
				hideLoad();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Becomes the form-encoded POST body; the keys are the names the server reads.
				Map<String, String> params = new HashMap<>();
				params.put("type", type);
				params.put("id", id);
				params.put("first_name", first_name);
				params.put("last_name", last_name);
				params.put("email", email);
				return params;
			}
		};
		// The request goes on the app-wide queue, and Volley delivers both listeners on the main
		// thread.
		VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(createUser);
	}

	private void next() {
		// finish drops this screen from the back stack, so Back from Home does not return to
		// sign-in.
		startActivity(new Intent(getApplicationContext(), Home.class));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarded for every request code so that LoginManager's Facebook callback can fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GOOGLE_SIGN_IN_CODE) {
			// A Task comes back even for a cancelled sign-in; googleSignResult turns the failure
			// into a toast.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			googleSignResult(task);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
