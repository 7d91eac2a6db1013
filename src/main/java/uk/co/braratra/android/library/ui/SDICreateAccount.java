/*
 * Collects an email and password, checks them on the screen, asks the user to accept the terms,
 * then signs the account up with the store on a background task. The task first takes a request
 * token, then builds the signup query, signs it with the consumer secret and the token secret,
 * sends it as a GET and reads the XML answer. On success the email and password go back in the
 * result intent with ACCOUNT_CREATED; on failure a message shows in the error text and the screen
 * stays open for another try. An ejected card ends the screen early.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;
import uk.co.braratra.android.library.oauth.SDISHA1HashCalculator;
import uk.co.braratra.android.library.oauth.SDIOauthHelper;
import uk.co.braratra.android.library.oauth.SDIParsedOauthResponse;

/**
 * Signs a new account up with the store, after the user accepts the terms, and hands the email
 * and password back to SDIMain, which signs in with them.
 */
public class SDICreateAccount extends Activity {

	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private EditText mConfirmPasswordEditText;
	private TextView mErrorTextView;
	/**
	 * Kept so that onDestroy can dismiss a progress dialog that is still showing; onPostExecute
	 * sets it back to null.
	 */
	private ProgressDialog mCreatingAccountDialog = null;
	private BroadcastReceiver mUnmountReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);

		mEmailEditText = (EditText) findViewById(R.id.email_edittext);
		mPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		mConfirmPasswordEditText = (EditText) findViewById(R.id.confirm_password_edittext);
		mErrorTextView = (TextView) findViewById(R.id.error_textview);
		mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
		mConfirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

		findViewById(R.id.create_account_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The email is trimmed before it is checked and sent; the password is taken as
				// typed, so spaces count.
				String email = mEmailEditText.getText().toString().trim();
				String password = mPasswordEditText.getText().toString();
				// Checks run in this order and stop at the first one that fails, so only one
				// message shows at a time.
				if (!SDIHelper.validEmailAddress(email)) {
					showError(R.string.invalid_email_address_try_again);
				} else if (password.length() == 0) {
					showError(R.string.invalid_password);
				} else if (!password.equals(mConfirmPasswordEditText.getText().toString())) {
					showError(R.string.passwords_dont_match);
				} else {
					// Hides an error left over from an earlier try.
					mErrorTextView.setVisibility(View.GONE);
					showTerms(email, password);
				}
			}
		});

		// An ejected card ends this screen with REMOVED_SDCARD, as on the other screens
		mUnmountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SDICreateAccount.this.setResult(SDIMain.REMOVED_SDCARD);
				finish();
			}
		};
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		// Eject broadcasts carry a file: URI for the mount point, and a filter with no data scheme
		// matches no intent that has data.
		iFilter.addDataScheme("file");
		registerReceiver(mUnmountReceiver, iFilter);
	}

	@Override
	public void onDestroy() {
		if (mCreatingAccountDialog != null) {
			mCreatingAccountDialog.dismiss();
		}
		// Registered once in onCreate, so it is unregistered once here.
		unregisterReceiver(mUnmountReceiver);
		super.onDestroy();
	}

	private void showError(int message) {
		mErrorTextView.setText(message);
		mErrorTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Nothing is sent until the user accepts; Cancel only closes the dialog and leaves the fields
	 * as they are.
	 */
	private void showTerms(final String email, final String password) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.terms_of_use)
			.setMessage(R.string.terms_and_conditions_dialog_message)
			.setPositiveButton(R.string.i_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A new task each time, since an AsyncTask instance runs only once.
					new CreateAccount().execute(email, password);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * Takes a request token, then signs the email and password up with it. Returns 0 on success,
	 * otherwise the string resource id of the message to show.
	 */
	class CreateAccount extends AsyncTask<String, Void, Integer> {

		/**
		 * Copied from the parameters so that onPostExecute, on the UI thread, can put them in the
		 * result.
		 */
		private String email;
		private String password;

		@Override
		protected void onPreExecute() {
			mCreatingAccountDialog = ProgressDialog.show(SDICreateAccount.this, "", getString(R.string.creating_account), true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			email = params[0];
			password = params[1];
			// One client serves the token request, the server time and the signup call.
			DefaultHttpClient client = new DefaultHttpClient();
			SDIParsedOauthResponse requestToken;
			try {
				// Host and socket failures mean the connection was lost; any other failure means
				// the process could not start.
				requestToken = SDIOauthHelper.getRequestToken(SDICreateAccount.this, client);
			} catch (UnknownHostException e) {
				return R.string.connectivity_lost_try_again;
			} catch (SocketException e) {
				return R.string.connectivity_lost_try_again;
			} catch (Exception e) {
				return R.string.unable_to_start_account_creation_process;
			}
			// Both the token and its secret go into the signed request, so the answer must say ok
			// and carry both.
			if (!"ok".equals(requestToken.getResponseStatus()) || requestToken.getToken() == null || requestToken.getTokenSecret() == null) {
				return R.string.unable_to_start_account_creation_process;
			}

			try {
				String uri = SDIConstants.SEVEN_DIGITAL_SIGNUP_URL;
				// Parameters in alphabetical order of their names, as the signature needs
				StringBuffer queryParameters = new StringBuffer();
				queryParameters.append("oauth_consumer_key=");
				queryParameters.append(URLEncoder.encode(getString(R.string.oauth_consumer_key), "UTF-8"));
				queryParameters.append("&oauth_nonce=");
				queryParameters.append(SDIOauthHelper.getNonce());
				queryParameters.append("&oauth_signature_method=HMAC-SHA1&oauth_timestamp=");
				// The timestamp comes from the server, so the phone's own clock plays no part in
				// it.
				queryParameters.append(SDIOauthHelper.getServerTime(SDICreateAccount.this, client));
				queryParameters.append("&oauth_token=");
				queryParameters.append(URLEncoder.encode(requestToken.getToken(), "UTF-8"));
				queryParameters.append("&password=");
				queryParameters.append(URLEncoder.encode(password, "UTF-8"));
				// Appended with no separator of its own between password and username, so what it
				// returns must be empty or start with an ampersand for the query to stay well
				// formed and in order.
				queryParameters.append(SDIOauthHelper.getShopIdParameter(SDICreateAccount.this));
				queryParameters.append("&username=");
				queryParameters.append(URLEncoder.encode(email, "UTF-8"));

				// The key is the encoded consumer secret and encoded token secret joined by an
				// ampersand; the base string is built from the URL and the same sorted parameters
				// that are sent.
				String signature = SDISHA1HashCalculator.calculateRFC2104HMAC(
						SDIOauthHelper.getGetSignatureBaseString(uri, queryParameters.toString()),
						Uri.encode(getString(R.string.oauth_consumer_secret)) + "&" + Uri.encode(requestToken.getTokenSecret()));
				// The signature goes last because it is not part of what it signs; it is encoded
				// since Base64 can contain plus, slash and equals signs.
				HttpGet getMethod = new HttpGet(SDIOauthHelper.getUnsignedURL(uri, queryParameters.toString())
						+ "&oauth_signature=" + Uri.encode(signature));
				getMethod.setHeader("Accept-Encoding", "gzip");
				HttpResponse response = client.execute(getMethod);
				InputStream instream = response.getEntity().getContent();
				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// The body is unzipped only when the server says it is gzipped, since it may
				// answer without compression.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				String xmlResponse = SDIHelper.convertInputStreamToString(instream);

				// The XML is matched as text rather than parsed: status ok is success, the error
				// code named SDI_SERVER_ERROR_CODE_2003 gives the already-exists message, anything
				// else a general problem.
				if (xmlResponse.contains("response status=\"ok\"")) {
					return 0;
				} else if (xmlResponse.contains("code=\"" + SDIConstants.SDI_SERVER_ERROR_CODE_2003 + "\"")) {
					return R.string.account_already_exists;
				}
				return R.string.problem_creating_account;
			} catch (UnknownHostException e) {
				return R.string.connectivity_lost_try_again;
			} catch (SocketException e) {
				return R.string.connectivity_lost_try_again;
			} catch (Exception e) {
				return R.string.problem_creating_account;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; 0 means success and any other value is the string resource id
			// of the message.
			mCreatingAccountDialog.dismiss();
			mCreatingAccountDialog = null;
			if (result != 0) {
				showError(result);
			} else {
				Toast.makeText(SDICreateAccount.this, R.string.account_created, Toast.LENGTH_SHORT).show();
				Intent data = new Intent();
				data.putExtra(SDIMain.EMAIL, email);
				data.putExtra(SDIMain.PASSWORD, password);
				// The result code tells the caller that the extras hold the new account's details.
				setResult(SDIMain.ACCOUNT_CREATED, data);
				finish();
			}
		}
	}
}
