/*
 * Keeps a single socket.io connection to the server and bridges it to the rest of the app through
 * local broadcasts. onStartCommand first fetches a session cookie with an HTTP HEAD request on a
 * background thread. It then connects with that cookie, logs in with credentials from the start
 * intent or from the "LoginInfo" preferences, and registers one listener per server event. Those
 * listeners store data in preferences or the contacts content provider, post notifications, or
 * rebroadcast the data under the INTENT_* action names. In the other direction, receivers
 * registered in onCreate turn local broadcasts into socket emits, and static helpers emit directly
 * through the shared static client.
 */
package com.jaltabex.oscarjunior;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service, not a bound one: onBind returns null. Other components reach it only through
 * local broadcasts and its static members, which stay readable even when no instance is alive.
 */
public class SocketConnectionService extends Service {

	private static final String TAG = "SocketConnectionService";

	/**
	 * One of these two base URLs is always the value of host. setLocal picks between them from the
	 * "localServer" flag in "LoginInfo", and isLocalServer compares against localServer.
	 */
	private static final String productionServer = "http://client.app.example:80/";
	private static final String localServer = "http://tunnel.dev.example:4321/";

	/**
	 * Static so that setLocal can change it before the service exists. onStartCommand reads it for
	 * both the cookie request and the socket request, so a change only takes effect on the next
	 * connection attempt.
	 */
	private static String host = productionServer;

	/**
	 * Session cookie from the HEAD response, cut down to its first name=value pair. It is sent
	 * back as the Cookie header of the socket request, so the handshake reuses the same server
	 * session.
	 */
	private String cookie;
	/**
	 * Created in onCreate, so it is bound to the main thread. Acknowledgement callbacks post to it
	 * so that their toasts are shown on that thread.
	 */
	private Handler handler;

	/**
	 * Set to this service in onCreate. Listeners and receivers running on other threads use it as
	 * the context for local broadcasts, notifications and toasts.
	 */
	private Context ctx ;
	
	/**
	 * Action names shared with the rest of the app. The service registers receivers in onCreate
	 * for the request actions, and its socket listeners broadcast the result actions such as
	 * INTENT_LOADED_MESSAGES or INTENT_RECEIVED_PICTURE.
	 */
	public static final String INTENT_LOGIN_SUCCESS = "loginSuccess" ;
	public static final String INTENT_LOGIN_FAILED = "loginFailed" ;
	public static final String INTENT_CONNECTION_ERROR = "connectionError" ;
	public static final String INTENT_NO_CONNECTION = "noConnection" ;
	public static final String INTENT_STOP_SERVICE = "stopService" ;
	public static final String INTENT_LOAD_FRIENDS = "loadFriends" ;
	public static final String INTENT_LOADED_MESSAGES = "loadedMessages" ;
	public static final String INTENT_LOAD_MESSAGES = "loadMessages" ;
	public static final String INTENT_SEND_MESSAGE = "sendMessage" ;
	public static final String INTENT_RECEIVED_MESSAGE = "receivedMessage" ;
	public static final String INTENT_LOAD_PICTURES = "loadPictures" ;
	public static final String INTENT_LOADED_PICTURES = "loadedPictures" ;
	public static final String INTENT_SEND_PICTURE = "sendPicture" ;
	public static final String INTENT_RECEIVED_PICTURE = "receivedPicture" ;
	public static final String INTENT_START_CALL = "startCall" ;
	public static final String INTENT_ANSWERED_CALL = "answeredCall" ;
	public static final String INTENT_REJECTED_CALL = "rejectedCall" ;
	public static final String INTENT_ANSWER_CALL = "answerCall" ;
	public static final String INTENT_REJECT_CALL = "rejectCall" ;
	public static final String INTENT_HANGUP_CALL = "hangUpCall" ;
	public static final String INTENT_HUNGUP_CALL = "hungUpCall" ;
	
	/**
	 * Settings and device-control actions. The request actions here are forwarded as
	 * mobile:settings:load, set:*, tablet:restart, tablet:reset and location:get emits. The
	 * loaded, added and offline actions are broadcast back from socket listeners.
	 */
	public static final String INTENT_GET_OSCAR_SETTINGS = "getOscarSettings" ;
	public static final String INTENT_LOADED_OSCAR_SETTINGS = "loadedOscarSettings" ;
	public static final String INTENT_SET_VOICE_VOLUME = "setVoiceVolume" ;
	public static final String INTENT_SET_NOTIF_VOLUME = "setNotificationsVolume" ;
	public static final String INTENT_SET_BRIGHTNESS = "setBrightness" ;
	public static final String INTENT_SET_SCREEN_TIMEOUT = "setScreenTimeout" ;
	public static final String INTENT_SET_LOCALE = "setLocale" ;
	public static final String INTENT_SET_ICONS = "setIcons" ;
	public static final String INTENT_SET_ICONS_ANIMATED = "setIconsAnimated" ;
	public static final String INTENT_SET_TEMPLATE = "setTemplate" ;
	public static final String INTENT_SET_UNLOCK_PASSWORD = "setUnlockPassword" ;
	public static final String INTENT_RESTART_OSCAR = "restartOscar" ;
	public static final String INTENT_REBOOT_OSCAR = "rebootOscar" ;
	public static final String INTENT_ADDED_TASK = "addedTasks" ;
	public static final String INTENT_LOADED_TASKS = "loadedOscarTasks" ;
	public static final String INTENT_GET_OSCAR_LOCATION = "getOscarLocation" ;
	public static final String INTENT_LOADED_OSCAR_LOCATION = "loadedOscarLocation" ;
	public static final String INTENT_OFFLINE_OSCAR_LOCATION = "offlineOscarLocation" ;
	
	/**
	 * Broadcast only when the first registration is stored by the oscar:new:registration listener.
	 */
	public static final String INTENT_OSCARS_REGISTRATIONS = "oscarRegistrations";
	
	public static final String INTENT_OSCAR_CONTACT_REMOVE = "removeOscarContact";
	public static final String INTENT_OSCAR_CONTACT_ADD = "addOscarContact";
	public static final String INTENT_CONTACT_ADD = "addContact";
	public static final String INTENT_OSCAR_CONTACT_SEARCH = "searchOscarContact";
	public static final String INTENT_OSCAR_CONTACT_SEARCH_RESULTS = "searchOscarContactResults";
	
	public static final String INTENT_OSCAR_SEND_BOOK = "sendBook";
	public static final String INTENT_OSCAR_SEND_BOOK_RESULT = "sendBookResult";
	
	public static final String INTENT_OSCAR_RETRIEVE_BOOKS = "retrieveBooks";
	public static final String INTENT_OSCAR_RETRIEVE_BOOKS_RESULTS = "retrieveBooksResults";
	public static final String INTENT_OSCAR_RETRIEVE_BOOKS_FAIL = "retrieveBooksFail";
	
	public static final String INTENT_OSCAR_SEND_AUDIOBOOK = "sendAudiobook";
	public static final String INTENT_OSCAR_SEND_AUDIOBOOK_RESULT = "sendAudiobookResult";
	
	public static final String INTENT_OSCAR_RETRIEVE_AUDIOBOOKS = "retrieveAudiobooks";
	public static final String INTENT_OSCAR_RETRIEVE_AUDIOBOOKS_RESULTS = "retrieveAudiobooksResults";
	public static final String INTENT_OSCAR_RETRIEVE_AUDIOBOOKS_FAIL = "retrieveAudiobooksFail";
	
	public static final String INTENT_OSCAR_UPDATE_APPS_LAYOUT = "updateAppsLayout";
	public static final String INTENT_OSCAR_UPDATE_APP_SETTINGS = "updateAppSettings";
	
	public static final String INTENT_LOADED_SCREEN = "loadedScreen";
	
	public static final String INTENT_GET_OPENTOK = "getOpenTok";
	
	public static final String INTENT_GET_S3_URL = "getS3Url";
	
	public static final String INTENT_DELETED_PICTURES = "deletedPictures";
	
	/**
	 * The single live client, shared statically so that helpers such as safeEmit and getS3Url can
	 * emit without a service reference. It is null until the first successful connect, and again
	 * after onDestroy or forceDisconnect. The receivers emit on it directly, so they expect a
	 * completed connection.
	 */
	private static SocketIOClient socketClient = null;

	/**
	 * isRunning is set by onStartCommand and cleared by the stop receiver, onDestroy and
	 * forceDisconnect. isConnecting stops a second connection attempt while one is in flight. The
	 * connect callback clears it on both outcomes, and onDestroy clears it when the cookie request
	 * fails.
	 */
	private static boolean isRunning = false;
	private static boolean isConnecting = false;
	
	/**
	 * App version name, added to every login payload. It stays null if the package lookup fails,
	 * and then the login payload has no version key.
	 */
	private String version;
	
	@Override
	public void onCreate() {
		super.onCreate() ;
		ctx = this ;
		try {
			// Read once per service instance; emitConnectEmail, emitConnectFacebook and
			// emitConnectGoogle all include it.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // Restores the saved server choice before any connection reads host. It defaults to the
        // production server when the flag was never stored.
        setLocal(getSharedPreferences("LoginInfo",
				MODE_PRIVATE).getBoolean("localServer", false)) ;
		// The no-argument constructor binds the handler to the calling thread's looper, which here
		// is the main thread.
		handler = new Handler() ;
		Log.d(TAG, "onCreate called") ;
		// One receiver per request action. They are registered here rather than in onStartCommand,
		// so repeated start calls never register them twice. onDestroy unregisters the same set.
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarContactRemoveReceiver,
				  new IntentFilter(INTENT_OSCAR_CONTACT_REMOVE));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarContactAddReceiver,
				  new IntentFilter(INTENT_OSCAR_CONTACT_ADD));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onContactAddReceiver,
				  new IntentFilter(INTENT_CONTACT_ADD));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarContactSearchReceiver,
				  new IntentFilter(INTENT_OSCAR_CONTACT_SEARCH));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarBookSendReceiver,
				  new IntentFilter(INTENT_OSCAR_SEND_BOOK));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarBooksRetrieveReceiver,
				  new IntentFilter(INTENT_OSCAR_RETRIEVE_BOOKS));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarAudiobookSendReceiver,
				  new IntentFilter(INTENT_OSCAR_SEND_AUDIOBOOK));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarAudiobooksRetrieveReceiver,
				  new IntentFilter(INTENT_OSCAR_RETRIEVE_AUDIOBOOKS));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarAppsLayoutUpdateReceiver,
				  new IntentFilter(INTENT_OSCAR_UPDATE_APPS_LAYOUT));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onOscarAppSettingsUpdateReceiver,
				  new IntentFilter(INTENT_OSCAR_UPDATE_APP_SETTINGS));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onMessagesLoadReceiver,
				  new IntentFilter(INTENT_LOAD_MESSAGES));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onMessageSendReceiver,
				  new IntentFilter(INTENT_SEND_MESSAGE));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onPicturesLoadReceiver,
				  new IntentFilter(INTENT_LOAD_PICTURES));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onPictureSendReceiver,
				  new IntentFilter(INTENT_SEND_PICTURE));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onFriendsLoadReceiver,
				  new IntentFilter(INTENT_LOAD_FRIENDS));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onStartCallReceiver,
				  new IntentFilter(INTENT_START_CALL));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onAnswerCallReceiver,
				  new IntentFilter(INTENT_ANSWER_CALL));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onRejectCallReceiver,
				  new IntentFilter(INTENT_REJECT_CALL));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onHangUpCallReceiver,
				  new IntentFilter(INTENT_HANGUP_CALL));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onGetOscarSettingsReceiver,
				  new IntentFilter(INTENT_GET_OSCAR_SETTINGS));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onGetOscarLocationReceiver,
				  new IntentFilter(INTENT_GET_OSCAR_LOCATION));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetNotificationsVolumeReceiver,
				  new IntentFilter(INTENT_SET_NOTIF_VOLUME));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetVoiceVolumeReceiver,
				  new IntentFilter(INTENT_SET_VOICE_VOLUME));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetBrightnessReceiver,
				  new IntentFilter(INTENT_SET_BRIGHTNESS));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetScreenTimeoutReceiver,
				  new IntentFilter(INTENT_SET_SCREEN_TIMEOUT));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetLocaleReceiver,
				  new IntentFilter(INTENT_SET_LOCALE));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetIconsReceiver,
				  new IntentFilter(INTENT_SET_ICONS));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetIconsAnimatedReceiver,
				  new IntentFilter(INTENT_SET_ICONS_ANIMATED));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetTemplateReceiver,
				  new IntentFilter(INTENT_SET_TEMPLATE));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onSetUnlockPasswordReceiver,
				  new IntentFilter(INTENT_SET_UNLOCK_PASSWORD));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onRestartOscarReceiver,
				  new IntentFilter(INTENT_RESTART_OSCAR));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onRebootOscarReceiver,
				  new IntentFilter(INTENT_REBOOT_OSCAR));
		LocalBroadcastManager.getInstance(ctx).registerReceiver(onStopServiceReceiver,
				  new IntentFilter(INTENT_STOP_SERVICE));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set before the guard, so a repeated start on an already connected service still reports
		// running.
		isRunning = true;
		Log.d(TAG,"onStartCommand called isConnecting:" + isConnecting + " isConnected:" + (socketClient != null ? socketClient.isConnected() : "false"));
		// A new connection starts only when there is no connected client and no attempt in flight;
		// otherwise the method just returns START_STICKY. For example, a second start while the
		// HEAD request is still running finds isConnecting true and does nothing. Any login extras
		// in that second intent are then never read.
		if ((socketClient == null || !socketClient.isConnected()) && !isConnecting) {
			// Set before the thread is spawned, so the guard holds even if start is called again
			// before the thread begins running.
			isConnecting = true ;
			Log.d(TAG, "onStartCommand called continue") ;
			// The HEAD request is blocking network I/O, so it runs on a plain background thread
			// and not on the main thread that calls onStartCommand.
			new Thread() {
				public void run() {

					try {
						HttpClient httpclient = new DefaultHttpClient();
						// The response body is not needed; the request exists only to obtain a
						// Set-Cookie header from host.
						HttpResponse response = httpclient.execute(new HttpHead(host));
						// A response without Set-Cookie makes getFirstHeader return null, so this
						// line throws. The catch below then reports a connection error and stops
						// the service.
						cookie = response.getFirstHeader("Set-Cookie").getValue();
						// Keeps only the name=value part. Example: "sid=abc; Path=/; HttpOnly"
						// becomes "sid=abc". A header with no ';' makes indexOf return -1,
						// substring throws, and the catch below handles it the same way.
						cookie = cookie.substring(0, cookie.indexOf(';'));

					} catch (Exception e) {
						e.printStackTrace();
						// Listeners are told before the service stops. stopSelf then leads to
						// onDestroy, which clears the stored user id, name and contacts.
						Intent intent = new Intent(INTENT_CONNECTION_ERROR);
						LocalBroadcastManager.getInstance(ctx)
								.sendBroadcast(intent);
						stopSelf();
						// Ends the thread without connecting; isConnecting stays true until
						// onDestroy resets it.
						return;
					}

					// Uses the same host as the HEAD request, so the cookie belongs to the server
					// that receives the handshake.
					SocketIORequest req = new SocketIORequest(host);
					req.addHeader("Cookie", cookie);

					// Drops a previously connected client before its replacement is created, so
					// events from two connections cannot arrive at once.
					if (socketClient != null && socketClient.isConnected())
						socketClient.disconnect();
					// Asynchronous: this thread ends right after the call, and the callback below
					// runs once the attempt finishes.
					SocketIOClient.connect(
							AsyncHttpClient.getDefaultInstance(), req,
							new ConnectCallback() {
								@Override
								public void onConnectCompleted(Exception ex,
										SocketIOClient client) {
									// A failure only clears the flag. No broadcast is sent and the
									// service keeps running, so a later start call can try again.
									if (ex != null) {
										Log.d("socketio", "exception");
										isConnecting = false;
									} else {
										// Published before the login emit, because the emit
										// helpers send nothing while socketClient is null.
										socketClient = client;
										isConnecting = false;
										client.setExceptionCallback(new ExceptionCallback() {

											@Override
											public void onException(Exception arg0) {
												Log.d("socketio", "exception");
											}

										});

										Log.d(TAG, "Socket.io connected");
										SharedPreferences pref = getSharedPreferences(
												"LoginInfo", MODE_PRIVATE);
										// With START_STICKY, the system can recreate the service
										// after its process was killed and pass a null intent. In
										// that case the credentials stored in "LoginInfo" replace
										// the intent extras.
										if (intent == null) {
											// Email login is assumed when no type was ever stored.
											String loginType = pref.getString(
													"loginType", "email");
											if (loginType.equals("email")) {
												final String email = pref
														.getString("email",
																null);
												final String password = pref
														.getString("password",
																null);
												// Without both stored values no login is possible,
												// so the user data is cleared and the service stops.
												if (email == null
														|| password == null) {
													Log.d(TAG,
															"Missing credentials. Exiting.");
													clearUserInfo();
													stopSelf();
												} else {
													// Sends the login. The reply arrives as
													// mobile:login:success or mobile:login:failure,
													// whose listeners are added further down in this
													// same callback.
													emitConnectEmail(email,
															password);
													// After each automatic reconnect the client logs in
													// again with the same captured credentials, so the
													// new connection is authenticated.
													socketClient
															.setReconnectCallback(new ReconnectCallback() {

																@Override
																public void onReconnect() {
																	Log.d(TAG,
																			"Socket.io reconnected");
																	emitConnectEmail(
																			email,
																			password);
																	// Only this stored-email branch broadcasts success
																	// directly on reconnect. The other branches rely on
																	// the mobile:login:success listener.
																	Intent intent = new Intent(
																			INTENT_LOGIN_SUCCESS);
																	LocalBroadcastManager
																			.getInstance(
																					ctx)
																			.sendBroadcast(
																					intent);
																}

															});
												}
											} else if (loginType
													.equals("facebook")) {
												final String id = pref
														.getString(
																"facebookId",
																null);
												final String first = pref
														.getString(
																"facebookFirst",
																null);
												final String second = pref
														.getString(
																"facebookSecond",
																null);
												final String email = pref
														.getString(
																"facebookEmail",
																null);
												// All four stored fields are required; any one
												// missing clears the user data and stops the
												// service.
												if (id == null
														|| first == null
														|| second == null
														|| email == null) {
													Log.d(TAG,
															"Missing credentials. Exiting.");
													clearUserInfo();
													stopSelf();
												} else {
													emitConnectFacebook(id,
															first, second,
															email);
													socketClient
															.setReconnectCallback(new ReconnectCallback() {

																@Override
																public void onReconnect() {
																	Log.d(TAG,
																			"Socket.io reconnected");
																	emitConnectFacebook(
																			id,
																			first,
																			second,
																			email);
																}

															});
												}
											} else if (loginType
													.equals("google")) {
												final String id = pref
														.getString("googleId",
																null);
												final String first = pref
														.getString(
																"googleFirst",
																null);
												final String second = pref
														.getString(
																"googleSecond",
																null);
												final String email = pref
														.getString(
																"googleEmail",
																null);
												if (id == null
														|| first == null
														|| second == null
														|| email == null) {
													Log.d(TAG,
															"Missing credentials. Exiting.");
													clearUserInfo();
													stopSelf();
												} else {
													emitConnectGoogle(id,
															first, second,
															email);
													socketClient
															.setReconnectCallback(new ReconnectCallback() {

																@Override
																public void onReconnect() {
																	Log.d(TAG,
																			"Socket.io reconnected");
																	emitConnectGoogle(
																			id,
																			first,
																			second,
																			email);
																}

															});
												}
											} else {
												// An unknown stored login type stops the service
												// without clearing user data.
												stopSelf();
											}
										} else {
											// The starting intent must carry a loginType extra.
											// "email", "facebook" and "google" are handled; any
											// other value sends no login but still registers the
											// listeners below.
											String loginType = intent
													.getStringExtra("loginType");
											if (loginType.equals("email")) {
												final String email = intent
														.getStringExtra("email");
												final String password = intent
														.getStringExtra("password");
												emitConnectEmail(email,
														password);
												socketClient
														.setReconnectCallback(new ReconnectCallback() {

															@Override
															public void onReconnect() {
																Log.d(TAG,
																		"Socket.io reconnected");
																emitConnectEmail(
																		email,
																		password);
															}

														});
												// Decides whether the password is stored for a later
												// restart with a null intent.
												boolean remember = intent
														.getBooleanExtra(
																"remember",
																false);
												// Stores the type, email and password, so a
												// restarted service can log in through the
												// stored-email branch above.
												if (remember) {
													getSharedPreferences(
															"LoginInfo",
															MODE_PRIVATE)
															.edit()
															.putString(
																	"loginType",
																	"email")
															.putString(
																	"email",
																	email)
															.putString(
																	"password",
																	password)
															.commit();
												} else {
													// Stores only the email; any loginType and password
													// saved earlier are left unchanged.
													getSharedPreferences(
															"LoginInfo",
															MODE_PRIVATE)
															.edit()
															.putString(
																	"email",
																	email)
															.commit();
												}
											} else if (loginType
													.equals("facebook")) {
												final String id = intent
														.getStringExtra("id");
												final String first = intent
														.getStringExtra("first");
												final String second = intent
														.getStringExtra("second");
												final String email = intent
														.getStringExtra("email");
												emitConnectFacebook(id, first,
														second, email);
												socketClient
														.setReconnectCallback(new ReconnectCallback() {

															@Override
															public void onReconnect() {
																Log.d(TAG,
																		"Socket.io reconnected");
																emitConnectFacebook(
																		id,
																		first,
																		second,
																		email);
															}

														});
												// Social logins are always stored in full, whatever
												// "remember" says, so a restart can reuse them.
												getSharedPreferences(
														"LoginInfo",
														MODE_PRIVATE)
														.edit()
														.putString(
																"loginType",
																"facebook")
														.putString("facebookId",
																id)
														.putString(
																"facebookFirst",
																first)
														.putString(
																"facebookSecond",
																second)
														.putString(
																"facebookEmail",
																email).commit();
											} else if (loginType
													.equals("google")) {
												final String id = intent
														.getStringExtra("id");
												final String first = intent
														.getStringExtra("first");
												final String second = intent
														.getStringExtra("second");
												final String email = intent
														.getStringExtra("email");
												emitConnectGoogle(id, first,
														second, email);
												socketClient
														.setReconnectCallback(new ReconnectCallback() {

															@Override
															public void onReconnect() {
																Log.d(TAG,
																		"Socket.io reconnected");
																emitConnectGoogle(
																		id,
																		first,
																		second,
																		email);
															}

														});
												getSharedPreferences(
														"LoginInfo",
														MODE_PRIVATE)
														.edit()
														.putString("loginType",
																"google")
														.putString("googleId", id)
														.putString(
																"googleFirst",
																first)
														.putString(
																"googleSecond",
																second)
														.putString(
																"googleEmail",
																email).commit();
											}
										}
										// Every disconnect, with or without an exception, is
										// reported as INTENT_CONNECTION_ERROR. The service itself
										// is not stopped here.
										socketClient
												.setDisconnectCallback(new DisconnectCallback() {

													@Override
													public void onDisconnect(
															Exception e) {
														Log.d(TAG,
																"Socket.io disconnected");
														if (e != null) {
															Log.d(TAG,
																	"Socket.io disconnectedException");
															e
																	.printStackTrace();
														}
														Intent intent = new Intent(
																INTENT_CONNECTION_ERROR);
														LocalBroadcastManager
																.getInstance(ctx)
																.sendBroadcast(
																		intent);

													}
												});
										// Server-reported errors get the same
										// INTENT_CONNECTION_ERROR broadcast as disconnects; the
										// error text is only logged.
										socketClient
												.setErrorCallback(new ErrorCallback() {

													@Override
													public void onError(
															String e) {
														Log.d(TAG,
																"Socket.io error: "
																		+ e);
														Intent intent = new Intent(
																INTENT_CONNECTION_ERROR);
														LocalBroadcastManager
																.getInstance(ctx)
																.sendBroadcast(
																		intent);
													}
												});

										// Login accepted: stores the user's identity and contacts,
										// requests the account's registrations, then announces
										// success.
										socketClient
												.addListener(
														"mobile:login:success",
														new EventCallback() {

															@Override
															public void onEvent(
																	JSONArray args,
																	Acknowledge ack) {

																// Defaults for fields missing from the reply: the
																// name parts and email become empty strings, while
																// the id and contacts stay null.
																String myID = null;
																String first = "";
																String second = "";
																String friends = null;
																JSONObject json = null;
																String email = "";
																Log.d(TAG,
																		"mobile:login:success");
																try {
																	// A missing first argument throws JSONException.
																	// That is treated as a login failure of type
																	// "unknown" and stops the service.
																	json = (JSONObject) args
																			.get(0);
																} catch (JSONException e) {
																	Intent intent = new Intent(
																			INTENT_LOGIN_FAILED);
																	intent.putExtra(
																			"type",
																			"unknown");
																	LocalBroadcastManager
																			.getInstance(
																					ctx)
																			.sendBroadcast(
																					intent);
																	stopSelf();
																	e
																			.printStackTrace();
																	return;
																}
																// The id and contacts share one try block, so a
																// reply without an id also leaves friends null.
																try {
																	myID = json
																			.getString("id");
																	friends = json
																			.getJSONArray(
																					"contacts")
																			.toString();
																} catch (Exception e) {
																	e
																			.printStackTrace();
																}
																try {
																	first = json
																			.getString("first");
																} catch (Exception e) {
																	e
																			.printStackTrace();
																}
																try {
																	second = json
																			.getString("second");
																} catch (Exception e) {
																	e
																			.printStackTrace();
																}
																try {
																	email = json.getString("email");
																} catch (Exception e) {
																	e
																	.printStackTrace();
																}
																// userName is the two name parts joined by a space.
																// A reply without names therefore stores " ", and a
																// missing id stores null under userId.
																getSharedPreferences(
																		"UserInfo",
																		MODE_PRIVATE)
																		.edit()
																		.putString(
																				"userId",
																				myID)
																		.putString(
																				"userName",
																				first
																						+ " "
																						+ second)
																		.putString("email", email)
																		.commit();
																// Makes the local contacts table match the received
																// list: rows not in the list are deleted and the
																// listed entries are inserted.
																saveContacts(friends);
																JSONObject obj = new JSONObject();
																try {
																	obj
																			.put(
																					"email",
																					email);
																} catch (JSONException e) {
																	e
																			.printStackTrace();
																}
																// Asks for the registrations tied to the login
																// email. The answer comes back through the
																// oscar:registrations listener.
																JSONArray payload = new JSONArray();
																payload.put(obj);
																socketClient
																		.emit(
																				"oscar:registrations",
																				payload);
																Intent intent = new Intent(
																		INTENT_LOGIN_SUCCESS);
																LocalBroadcastManager
																		.getInstance(
																				ctx)
																		.sendBroadcast(
																				intent);

															}
														});
										// Login rejected: the server's failure type is passed on,
										// or null when the reply has none. The service then stops,
										// and onDestroy clears the stored user data.
										socketClient.addListener("mobile:login:failure", new EventCallback() {

							                @Override
							                		public void onEvent(JSONArray args, Acknowledge ack) {
							                    String type = null;
							                    try {
							                    	type = ((JSONObject)args.get(0)).getString("type");
							                    } catch(JSONException e) {
							                    	e.printStackTrace();
							                    }
							                    Intent intent = new Intent(INTENT_LOGIN_FAILED);
							                    intent.putExtra("type",type);
												LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
												stopSelf();
							                    
							                }
							            }); 
										// Answers getOpenTokApiKey. apiKey stays null when the
										// reply has no object or no "key" field; the broadcast is
										// sent either way.
										socketClient
												.addListener(
														"get:opentok",
														new EventCallback() {

															@Override
															public void onEvent(
																	JSONArray args,
																	Acknowledge ack) {
																String apiKey = null;
																JSONObject obj = args.optJSONObject(0);
																if(obj != null){
																	apiKey = obj
																				.optString(
																						"key",
																						null);
																}
 
																Intent intent = new Intent(
																		INTENT_GET_OPENTOK);
																intent
																		.putExtra(
																				"openTokApiKey",
																				apiKey);
																LocalBroadcastManager
																		.getInstance(
																				ctx)
																		.sendBroadcast(
																				intent);

															}
														});
										// Stores the raw registrations array as a string. A first
										// argument that is not an array leaves the stored value
										// unchanged.
										socketClient
												.addListener(
														"oscar:registrations",
														new EventCallback() {
	
															@Override
															public void onEvent(
																	JSONArray args,
																	Acknowledge ack) {
																Log.d(TAG,"oscar:registrations");
																JSONArray json = args.optJSONArray(0);
																if(json != null){
																	getSharedPreferences("UserInfo",
																			MODE_PRIVATE).edit().putString("prefOscarRegistrations", json.toString()).commit() ;
																}
															}
														});
										// A new registration is stored only when nothing is stored
										// yet: it becomes a one-element array and
										// INTENT_OSCARS_REGISTRATIONS is broadcast. When a list
										// already exists, the event is only logged and the new
										// entry is not added.
										socketClient
												.addListener(
														"oscar:new:registration",
														new EventCallback() {
	
															@Override
															public void onEvent(
																	JSONArray args,
																	Acknowledge ack) {
																Log.d(TAG,"oscar:new:registration");
																JSONObject json = args.optJSONObject(0);
																if(json == null){
																	Log.d("oscar:new:registration","json null");
																}else{
																	String oscarsJsonStr = ctx.getSharedPreferences("UserInfo",
																			MODE_PRIVATE).getString("prefOscarRegistrations",null);
																	if(oscarsJsonStr != null){
																		Log.d("oscarsJsonStr","not null");
																	}else{
																		JSONArray payload = new JSONArray();
																		payload.put(json);
																		getSharedPreferences("UserInfo",
																				MODE_PRIVATE).edit().putString("prefOscarRegistrations", payload.toString()).commit() ;
																		Intent intent = new Intent(
																				INTENT_OSCARS_REGISTRATIONS);
																		LocalBroadcastManager
																				.getInstance(
																						ctx)
																				.sendBroadcast(
																						intent);
																	}
																}
															}
														});
										// Removing the key, rather than storing an empty array, is
										// what lets the new-registration listener store its first
										// entry.
										socketClient
												.addListener(
														"oscar:no:registration",
														new EventCallback() {
	
															@Override
															public void onEvent(
																	JSONArray args,
																	Acknowledge ack) {
																Log.d(TAG,"oscar:no:registration");
																getSharedPreferences("UserInfo",
																		MODE_PRIVATE).edit().remove("prefOscarRegistrations").commit() ;
 
															}
														});
										// Stores the "codes" array as a JSON string under
										// "promoCodes". Replies without an object or without codes
										// change nothing.
										socketClient
										.addListener(
												"promo:codes",
												new EventCallback() {
	
													@Override
													public void onEvent(
															JSONArray args,
															Acknowledge ack) {
														JSONObject obj = args.optJSONObject(0);
														if(obj != null){
															JSONArray codesArr = obj.optJSONArray("codes");
															if(codesArr != null){
																Log.d(TAG,"promo:codes "+ codesArr.toString() );
																getSharedPreferences("UserInfo",
																		MODE_PRIVATE).edit().putString("promoCodes", codesArr.toString()).commit() ;
															}
														}
													}
												});
										

										socketClient
												.addListener(
														"tablet:screen:result",
														new EventCallback() {

															@Override
															public void onEvent(
																	JSONArray args,
																	Acknowledge ack) {

																Log.d(TAG,
																		"tablet:screen:result ");
																// For a missing argument optString yields an empty
																// string, not null. The broadcast therefore still
																// goes out, with an empty json extra.
																String screenJson = args.optString(0);
																if(screenJson != null){
																	Intent intent = new Intent(
																			INTENT_LOADED_SCREEN);
																	intent
																			.putExtra(
																					"json",
																					screenJson);
																	LocalBroadcastManager
																			.getInstance(
																					ctx)
																			.sendBroadcast(
																					intent);
																}

															}
														});
										// Answers getS3Url. s3Url is null when the reply has no
										// object or no "url"; the broadcast is sent either way.
										socketClient
												.addListener(
														"get:s3url",
														new EventCallback() {

															@Override
															public void onEvent(
																	JSONArray args,
																	Acknowledge ack) {

																String s3Url = null;
																JSONObject obj = args.optJSONObject(0);
																if(obj != null){
																	s3Url = obj
																				.optString(
																						"url",
																						null);
																}

																Intent intent = new Intent(
																		INTENT_GET_S3_URL);
																intent
																		.putExtra(
																				"S3Url",
																				s3Url);
																LocalBroadcastManager
																		.getInstance(
																				ctx)
																		.sendBroadcast(
																				intent);

															}
														});
										// The server pushes a full contact list here, which
										// replaces the local contacts the same way as on login.
										socketClient.addListener("mobile:friends:add",
													new EventCallback () {

												@Override
												public void onEvent(
														JSONArray args,
														Acknowledge ack) {
													try {
														JSONArray json = (JSONArray) args
																.get(0);
														saveContacts(json.toString());
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}

											});
										
										// A single new contact. addNewContact drops it when the
										// user or either name part is missing or empty.
										socketClient.addListener("mobile:friend:new",
												new EventCallback () {

										@Override
										public void onEvent(
												JSONArray args,
												Acknowledge ack) {
													JSONObject obj = args
															.optJSONObject(0);
											if(obj != null){
												addNewContact(obj);
											}
										}
						
									});
										// Updates only the online column of the rows with this
										// userid. An unknown id matches no rows, and a missing
										// field skips the update.
										socketClient.addListener("set:status",
												new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args.get(0);
													String id = json.getString("id");
													boolean online = json.getBoolean("status");
													ContentValues values = new ContentValues();
													values.put("online", online ? 1 : 0);
													getContentResolver().update(DatabaseContentProvider.CONTENT_URI_CONTACTS, values, "userid = ?", new String[]{id});
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
						
										});
										// Relays the history requested by onMessagesLoadReceiver
										// as one JSON string extra.
										socketClient.addListener("mobile:chat:load",
												new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONArray json = (JSONArray) args
															.get(0);
													Intent intent = new Intent(
															INTENT_LOADED_MESSAGES);
													intent.putExtra("messages",
															json.toString());
													LocalBroadcastManager
															.getInstance(ctx)
															.sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

										});
										// Relays the picture list requested by
										// onPicturesLoadReceiver as one JSON string extra.
										socketClient.addListener("mobile:picture:load",
												new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONArray json = (JSONArray) args
															.get(0);
													Intent intent = new Intent(
															INTENT_LOADED_PICTURES);
													intent.putExtra("pictures",
															json.toString());
													LocalBroadcastManager
															.getInstance(ctx)
															.sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										// An incoming chat message. The sender id is required;
										// without it the event is dropped.
										socketClient.addListener("chat:message",
												new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												JSONObject json;
												String sender;
												try {
													json = (JSONObject) args
															.get(0);
													sender = json.getString("sender");
												} catch (JSONException e) {
													e.printStackTrace();
													return;
												}

												// mainActivityVisible is never written in this
												// class. While it is false the message becomes a
												// system notification; otherwise it is broadcast and
												// only a sound is played.
												if (!mainActivityVisible) {
													Cursor c = getContentResolver()
															.query(DatabaseContentProvider.CONTENT_URI_CONTACTS,
																	new String[] {
																			"_id",
																			"userid",
																			"first",
																			"second" },
																	"userid = ?",
																	new String[] { sender },
																	null);
													// known tells whether the sender is in the local
													// contacts. It chooses both the displayed name and
													// the notification id.
													boolean known = c.moveToFirst();
													NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
															ctx)
															.setSmallIcon(
																	android.R.drawable.sym_action_email)
															.setContentText(known
																	? c.getString(2)
																			+ " "
																			+ c
																					.getString(3)
																	: sender)
															.setAutoCancel(true)
															.setSound(RingtoneManager
																	.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
													mBuilder
															.setContentTitle(getResources()
																	.getString(
																			R.string.notification_new_message));

													// Downloads the sender's photo synchronously on this
													// callback's thread before the notification is
													// built; on failure the default picture is used.
													Bitmap profileIcon = loadProfileIcon(sender);

													mBuilder.setLargeIcon(profileIcon);
													Intent resultIntent = new Intent(
															ctx,
															MainActivity.class);
													// With CLEAR_TOP and SINGLE_TOP, a MainActivity
													// already on top receives the intent instead of a
													// new copy being stacked.
													resultIntent
															.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
																	| Intent.FLAG_ACTIVITY_SINGLE_TOP);
													resultIntent.putExtra("type",
															"incomingMessage");
													resultIntent.putExtra("sender",
															sender);

													// Request code 0 with FLAG_UPDATE_CURRENT means
													// every notification intent to MainActivity shares
													// one PendingIntent. Each new notification replaces
													// its extras, so older notifications open with the
													// latest type and sender.
													PendingIntent resultPendingIntent = PendingIntent
															.getActivity(
																	ctx,
																	0,
																	resultIntent,
																	PendingIntent.FLAG_UPDATE_CURRENT);

													mBuilder
															.setContentIntent(resultPendingIntent);

													NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
													// The id is the contact's _id, so a new message or
													// picture from the same known contact replaces the
													// notification already shown for them. All unknown
													// senders share id 0.
													mNotificationManager
															.notify(known ? c.getInt(0) : 0,
																	mBuilder
																			.build());
													// Closed only after the last getString and getInt
													// calls on the cursor.
													c.close();
												} else {
													// While the app is visible, the raw message JSON is
													// handed to the UI and the default notification
													// sound plays instead of a notification.
													Intent intent = new Intent(
															INTENT_RECEIVED_MESSAGE);
													intent.putExtra("message",
															json.toString());
													LocalBroadcastManager
															.getInstance(ctx)
															.sendBroadcast(intent);
													Uri notification = RingtoneManager
															.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
													Ringtone r = RingtoneManager
															.getRingtone(
																	getApplicationContext(),
																	notification);
													r.play();
												}

											}
										});
										// The server announces an incoming picture. It is shown
										// the same way as a chat message and then acknowledged
										// with picture:received.
										socketClient.addListener("picture:send",
												new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												String sender;
												String filename;
												String description;
												try {
													JSONObject json = (JSONObject) args
															.get(0);
													sender = json.getString("sender");
													filename = json.getString("filename");
													// All three fields are required; a missing
													// description drops the event before anything is
													// shown or acknowledged.
													description = json.getString("description");
												} catch (JSONException e) {
													e.printStackTrace();
													return;
												}

												if (!mainActivityVisible) {
													Cursor c = getContentResolver()
															.query(DatabaseContentProvider.CONTENT_URI_CONTACTS,
																	new String[] {
																			"_id",
																			"userid",
																			"first",
																			"second" },
																	"userid = ?",
																	new String[] { sender },
																	null);
													boolean known = c.moveToFirst();
													NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
															ctx)
															.setSmallIcon(
																	android.R.drawable.ic_menu_camera)
															.setContentText(known
																	? c.getString(2)
																			+ " "
																			+ c
																					.getString(3)
																	: sender)
															.setAutoCancel(true)
															.setSound(RingtoneManager
																	.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
													mBuilder
															.setContentTitle(getResources()
																	.getString(
																			R.string.notification_new_picture));

													Bitmap profileIcon = loadProfileIcon(sender);

													mBuilder.setLargeIcon(profileIcon);
													Intent resultIntent = new Intent(
															ctx,
															MainActivity.class);
													resultIntent
															.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
																	| Intent.FLAG_ACTIVITY_SINGLE_TOP);
													resultIntent.putExtra("type",
															"incomingPicture");
													resultIntent.putExtra("sender",
															sender);

													PendingIntent resultPendingIntent = PendingIntent
															.getActivity(
																	ctx,
																	0,
																	resultIntent,
																	PendingIntent.FLAG_UPDATE_CURRENT);

													mBuilder.setContentIntent(resultPendingIntent);

													NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
													mNotificationManager
															.notify(known ? c.getInt(0) : 0,
																	mBuilder
																			.build());
													c.close();
												} else {
													Intent intent = new Intent(
															INTENT_RECEIVED_PICTURE);
													intent.putExtra("sender",
															sender);
													intent.putExtra("filename",
															filename);
													intent.putExtra("description",
															description);
													LocalBroadcastManager
															.getInstance(ctx)
															.sendBroadcast(intent);
													Uri notification = RingtoneManager
															.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
													Ringtone r = RingtoneManager
															.getRingtone(
																	getApplicationContext(),
																	notification);
													r.play();
												}

												// Sent in both the notification and the broadcast
												// case, naming the file that reached this device.
												try {
													JSONObject obj = new JSONObject();
													obj.put("filename", filename);
													JSONArray payload = new JSONArray();
													payload.put(obj);
													socketClient.emit(
															"picture:received",
															payload);
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										});
										// An incoming call opens MainActivity right away instead
										// of posting a notification. NEW_TASK is needed to start
										// an activity from a service context.
										socketClient.addListener("call:invite",
												new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args
															.get(0);
													Intent callIntent = new Intent(ctx,
															MainActivity.class);
													callIntent
															.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																	| Intent.FLAG_ACTIVITY_SINGLE_TOP);
													callIntent.putExtra("type",
															"incomingVideoCall");
													callIntent.putExtra("from",
															json.getString("from"));
													callIntent.putExtra("video",
															json.getBoolean("video"));
													startActivity(callIntent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}); 
										// video falls back to false when the reply lacks it or
										// cannot be read, so the rejection is always broadcast.
										socketClient.addListener("call:reject", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												boolean video = false;
												try {
													video = ((JSONObject) args.get(0)).getBoolean("video");
												} catch (JSONException e) {
													e.printStackTrace();
												}
												Intent intent = new Intent(INTENT_REJECTED_CALL);
												intent.putExtra("video", video);
												LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
											}
										}); 
										// Builds the same INTENT_ANSWERED_CALL broadcast as
										// call:accept below, but takes callerId from "to". If any
										// field is missing, a call:hangup is sent to that "to" id
										// instead.
										socketClient.addListener("call:answer", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args.get(0) ;
													Intent intent = new Intent(INTENT_ANSWERED_CALL);
													intent.putExtra("video", json.getBoolean("video"));
													intent.putExtra("callerId", json.getString("to"));
													intent.putExtra("session", json.getString("session"));
													intent.putExtra("token", json.getString("token"));
													intent.putExtra("opentok", json.getBoolean("opentok"));
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													// Best effort: if "to" is missing as well, the inner
													// catch swallows it and no hangup is sent.
													try {
														JSONObject obj = new JSONObject();
														obj.put("id", ((JSONObject) args.get(0)).getString("to"));
														JSONArray payload = new JSONArray();
														payload.put(obj);
														socketClient.emit("call:hangup",
																payload);
													} catch (Exception ee) {
														ee.printStackTrace();
													}
													e.printStackTrace();
												}
											}
										});
										// Mirrors call:answer, with the peer id taken from "from".
										// A missing field sends call:hangup to that "from" id
										// instead.
										socketClient.addListener("call:accept", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args.get(0) ;
													Intent intent = new Intent(INTENT_ANSWERED_CALL);
													intent.putExtra("video", json.getBoolean("video"));
													intent.putExtra("callerId", json.getString("from"));
													intent.putExtra("session", json.getString("session"));
													intent.putExtra("token", json.getString("token"));
													intent.putExtra("opentok", json.getBoolean("opentok"));
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													try {
														JSONObject obj = new JSONObject();
														obj.put("id", ((JSONObject) args.get(0)).getString("from"));
														JSONArray payload = new JSONArray();
														payload.put(obj);
														socketClient.emit("call:hangup",
																payload);
													} catch (Exception ee) {
														ee.printStackTrace();
													}
													e.printStackTrace();
												}
											}
										});
										// Arguments are ignored; any hangup from the server ends
										// the call in the UI.
										socketClient.addListener("call:hangup", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												Intent intent = new Intent(INTENT_HUNGUP_CALL);
												LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												Log.d(TAG, "received call:hangup");
											}
										}); 
										
										// All fields except animate and unlockPassword are
										// required, and one missing field drops the whole
										// broadcast. animate is added only when present, and
										// unlockPassword defaults to an empty string.
										socketClient.addListener("mobile:settings:load", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args.get(0) ;
													Intent intent = new Intent(INTENT_LOADED_OSCAR_SETTINGS);
													intent.putExtra("voice", json.getInt("voice"));
													intent.putExtra("volume", json.getInt("volume"));
													intent.putExtra("brightness", json.getInt("brightness"));
													intent.putExtra("screenTimeout", json.getInt("screenTimeout"));
													intent.putExtra("template", json.getInt("template"));
													intent.putExtra("icons", json.getInt("icons"));
													if (json.has("animate")) intent.putExtra("animate", json.getBoolean("animate"));
													intent.putExtra("locale", json.getString("locale"));
													intent.putExtra("unlockPassword", json.optString("unlockPassword"));
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}); 
										
										// The task list is forwarded as one JSON string; a first
										// argument that is not an array is dropped.
										socketClient.addListener("load:tasks:all", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONArray arr = args.getJSONArray(0);
													Intent intent = new Intent(INTENT_LOADED_TASKS);
													intent.putExtra("tasks", arr.toString());
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}); 
										
										// Both fk and position are required for the
										// INTENT_ADDED_TASK broadcast.
										socketClient.addListener("task:added", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args.get(0) ;
													Intent intent = new Intent(INTENT_ADDED_TASK);
													intent.putExtra("fk", json.getString("fk"));
													intent.putExtra("position", json.getInt("position"));
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										
										
										// getString also turns numeric JSON values into strings,
										// so lat, lon and acc reach the UI as strings whether the
										// server sends numbers or text.
										socketClient.addListener("location:results", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args.get(0) ;
													Intent intent = new Intent(INTENT_LOADED_OSCAR_LOCATION);
													intent.putExtra("api", json.getString("api"));
													intent.putExtra("lat", json.getString("lat"));
													intent.putExtra("lon", json.getString("lon"));
													intent.putExtra("acc", json.getString("acc"));
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										
										
										// Only logged; the UI gets no broadcast for location
										// errors, unlike location:offline below.
										socketClient.addListener("location:error", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONObject json = (JSONObject) args.get(0) ;
													Log.d(TAG,"location:error");
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										
										
										socketClient.addListener("location:offline", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												Intent intent = new Intent(INTENT_OFFLINE_OSCAR_LOCATION);
												LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
											}
										});
										
										
										socketClient.addListener("search:contact:result", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONArray json = (JSONArray) args.get(0) ;
													Intent intent = new Intent(INTENT_OSCAR_CONTACT_SEARCH_RESULTS);
													intent.putExtra("resultArray", json.toString());
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										
										socketClient.addListener("book:uploaded", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													// The first argument is relayed as the upload result
													// string.
													String result = (String) args.get(0) ;
													Intent intent = new Intent(INTENT_OSCAR_SEND_BOOK_RESULT);
													intent.putExtra("result", result);
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										
										// A failed book listing carries no data; only the action
										// is broadcast.
										socketClient.addListener("book:list:fail", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												Intent intent = new Intent(INTENT_OSCAR_RETRIEVE_BOOKS_FAIL);
												LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
											}
										});
										
										socketClient.addListener("book:list:results", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONArray json = (JSONArray) args.get(0) ;
													Intent intent = new Intent(INTENT_OSCAR_RETRIEVE_BOOKS_RESULTS);
													intent.putExtra("resultArray", json.toString());
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										
										
										// Mirrors book:uploaded for audiobooks.
										socketClient.addListener("audiobook:uploaded", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													String result = (String) args.get(0) ;
													Intent intent = new Intent(INTENT_OSCAR_SEND_AUDIOBOOK_RESULT);
													intent.putExtra("result", result);
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										
										socketClient.addListener("audiobook:list:fail", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												Intent intent = new Intent(INTENT_OSCAR_RETRIEVE_AUDIOBOOKS_FAIL);
												LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
											}
										});
										
										socketClient.addListener("audiobook:list:results", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												try {
													JSONArray json = (JSONArray) args.get(0) ;
													Intent intent = new Intent(INTENT_OSCAR_RETRIEVE_AUDIOBOOKS_RESULTS);
													intent.putExtra("resultArray", json.toString());
													LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										// Forwards the whole argument array as a string, not just
										// its first element.
										socketClient.addListener("tablet:picture:delete", new EventCallback () {

											@Override
											public void onEvent(
													JSONArray args,
													Acknowledge ack) {
												Log.d(TAG,
														"tablet:picture:delete");
												Intent intent = new Intent(INTENT_DELETED_PICTURES);
												intent.putExtra("deletedPicturesArray", args.toString());
												LocalBroadcastManager.getInstance(SocketConnectionService.this.ctx).sendBroadcast(intent);
											}
										});

									}

								}
							});
				}
			}.start();
		}

		// START_STICKY asks the system to recreate the service after its process is killed. The
		// null intent delivered then is handled by the stored-credentials branch above.
		return Service.START_STICKY;
	}

	/**
	 * Pattern shared by most receivers below: copy extras into one JSON object, wrap it in a
	 * one-element array as the event arguments, and emit. Exceptions thrown inside the try,
	 * including those from a null socketClient, are printed and the request is dropped.
	 */
	private BroadcastReceiver onOscarContactRemoveReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {

    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("oscarId", intent.getStringExtra("oscarId"));
    			payload.put("contactId", intent.getStringExtra("contactId"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("remove:contact", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
			}

        }
    };
    /**
     * Same payload shape as removal, sent as add:contact.
     */
    private BroadcastReceiver onOscarContactAddReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("oscarId", intent.getStringExtra("oscarId"));
    			payload.put("contactId", intent.getStringExtra("contactId"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("add:contact", arr) ;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    /**
     * The contact id extra is sent under "id" in a friend:add event.
     */
    private BroadcastReceiver onContactAddReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("contactId"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("friend:add",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    /**
     * The id and query extras are passed through unchanged for search:contact; results come back
     * through search:contact:result.
     */
    private BroadcastReceiver onOscarContactSearchReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			payload.put("query", intent.getStringExtra("query"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("search:contact", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    /**
     * The book URL is passed as-is; the server's reply comes back through book:uploaded.
     */
    private BroadcastReceiver onOscarBookSendReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			payload.put("bookurl", intent.getStringExtra("bookurl"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("book:upload", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    private BroadcastReceiver onOscarBooksRetrieveReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {	
        	// Requires a logged-in user: without a stored userId nothing is sent. The stored id
        	// goes out as requester alongside the target id.
        	String id = getSharedPreferences("UserInfo",
					MODE_PRIVATE).getString("userId",
					null);
        	if(id != null){
	        	try {
	    			JSONObject payload = new JSONObject();
	    			payload.put("id", intent.getStringExtra("id"));
	    			payload.put("requester", id);
	    			JSONArray arr = new JSONArray();
					arr.put(payload);
					socketClient.emit("book:list", arr);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
        	}
        }
    };
    /**
     * Same shape as the book upload, with the URL under "audiobookurl".
     */
    private BroadcastReceiver onOscarAudiobookSendReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			payload.put("audiobookurl", intent.getStringExtra("audiobookurl"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("audiobook:upload", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    private BroadcastReceiver onOscarAudiobooksRetrieveReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {	
        	// Same userId requirement and payload shape as the book listing request.
        	String id = getSharedPreferences("UserInfo",
					MODE_PRIVATE).getString("userId",
					null);
        	if(id != null){
	        	try {
	    			JSONObject payload = new JSONObject();
	    			payload.put("id", intent.getStringExtra("id"));
	    			payload.put("requester", id);
	    			JSONArray arr = new JSONArray();
					arr.put(payload);
					socketClient.emit("audiobook:list", arr);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
        	}
        }
    };
    private BroadcastReceiver onOscarAppsLayoutUpdateReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// A missing "apps" extra gives a null array, Arrays.asList then throws, and the
    			// catch drops the update.
    			JSONArray apps = new JSONArray(Arrays.asList(intent.getStringArrayExtra("apps")));
    			payload.put("apps", apps);
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:apps", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    private BroadcastReceiver onOscarAppSettingsUpdateReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			String appId = intent.getStringExtra("appid");
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			String prefsString = intent.getStringExtra("prefs");
    			// The prefs extra must hold a JSON object string; a malformed value throws
    			// JSONException and nothing is emitted.
    			JSONObject prefs = new JSONObject(prefsString);
    			payload.put("prefs", prefs);
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				// The event name is built from the appid extra; for example, appid "clock" gives
				// the event "set:app:clock".
				socketClient.emit("set:app:" + appId, arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    private BroadcastReceiver onMessagesLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

    		try {
    			JSONObject payload = new JSONObject();
    			// The contact id travels under "bid" here, while the picture request below uses
    			// "id".
    			payload.put("bid", intent.getStringExtra("contactID"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("mobile:chat:load", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

        }
    };
    private BroadcastReceiver onMessageSendReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			// The recipient comes from the "to" extra and the message body from "text".
    			payload.put("id", intent.getStringExtra("to"));
    			payload.put("message", intent.getStringExtra("text"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("chat:message", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    private BroadcastReceiver onPicturesLoadReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
    		try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("contactID"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("mobile:picture:load", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    private BroadcastReceiver onPictureSendReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The sender is the stored userId, not an extra, so the picture is only sent after a
        	// successful login.
        	String id = getSharedPreferences("UserInfo",
					MODE_PRIVATE).getString("userId",
					null);
        	if(id != null){
	        	try {
	    			JSONObject payload = new JSONObject();
	    			payload.put("sender", id);
	    			payload.put("receiver", intent.getStringExtra("to"));
	    			payload.put("filename", intent.getStringExtra("filename"));
	    			payload.put("description", intent.getStringExtra("description"));
	    			JSONArray arr = new JSONArray();
					arr.put(payload);
					socketClient.emit("picture:send", arr);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
        	}
        }
    };
    private BroadcastReceiver onFriendsLoadReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
			// Sends the request with an empty argument array; unlike the other receivers, it has
			// no try block.
			socketClient.emit("mobile:friends:load", new JSONArray());
        }
    };
    private BroadcastReceiver onStartCallReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The caller is the stored userId. opentok is always sent as true, and video defaults
        	// to false.
        	String id = getSharedPreferences("UserInfo",
					MODE_PRIVATE).getString("userId",
					null);
        	if(id != null){
	    		try {
	    			JSONObject payload = new JSONObject();
	    			payload.put("from", id);
	    			payload.put("to", intent.getStringExtra("to"));
	    			payload.put("video", intent.getBooleanExtra("video", false));	    			
	    			payload.put("opentok", true);
	    			JSONArray arr = new JSONArray();
					arr.put(payload);
					socketClient.emit("call:invite", arr);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
        	}
        }
    };
	private BroadcastReceiver onAnswerCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String id = getSharedPreferences("UserInfo", MODE_PRIVATE)
					.getString("userId", null);
			if (id != null) {
				try {
					JSONObject payload = new JSONObject();
					// When answering, "from" is the original caller and "to" is this user, the
					// reverse of the invite.
					payload.put("from", intent.getStringExtra("from"));
					payload.put("to", id);
					payload.put("video", intent.getBooleanExtra("video", false));					
					payload.put("opentok", true);
					JSONArray arr = new JSONArray();
					arr.put(payload);
					socketClient.emit("call:answer", arr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
    private BroadcastReceiver onRejectCallReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("from", intent.getStringExtra("from"));
    			// type defaults to 0 and video to false when the extras are missing.
    			payload.put("type", intent.getIntExtra("type", 0));
    			payload.put("video", intent.getBooleanExtra("video", false));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("call:reject", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onHangUpCallReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
    			JSONObject payload = new JSONObject();
    			// The id extra names the other party of the call.
    			payload.put("id", intent.getStringExtra("id"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("call:hangup", arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onGetOscarSettingsReceiver = new BroadcastReceiver() {
	
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("mobile:settings:load",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onGetOscarLocationReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	// Logs the requester id and, like the book listing, sends nothing before login.
        	try {
        		String id = getSharedPreferences("UserInfo",
						MODE_PRIVATE).getString("userId",
						null);
        		if(id != null){
                	JSONObject payload = new JSONObject();
        			payload.put("id", intent.getStringExtra("id"));
        			payload.put("requester", id);
        			JSONArray arr = new JSONArray();
    				arr.put(payload);
    				Log.d(TAG, "location:get" + " + id:" + id);
    				socketClient.emit("location:get",arr);
        		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetVoiceVolumeReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// A missing voice extra sends the default 3.
    			payload.put("voice", intent.getIntExtra("voice", 3));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:voice",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetNotificationsVolumeReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// A missing volume extra sends the default 3.
    			payload.put("volume", intent.getIntExtra("volume", 3));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:volume",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetBrightnessReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// A missing brightness extra sends the default 10.
    			payload.put("brightness", intent.getIntExtra("brightness", 10));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:brightness",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetScreenTimeoutReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// A missing screenTimeout extra sends the default 3.
    			payload.put("screenTimeout", intent.getIntExtra("screenTimeout", 3));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:screentimeout",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetLocaleReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			payload.put("locale", intent.getStringExtra("locale"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:locale",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetIconsReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// A missing icons extra sends the default 4.
    			payload.put("icons", intent.getIntExtra("icons", 4));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:icons",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetIconsAnimatedReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// A missing animate extra sends false.
    			payload.put("animate", intent.getBooleanExtra("animate", false));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:icons:animation",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetTemplateReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// The extra and the payload key are both "temp", not "template".
    			payload.put("temp", intent.getIntExtra("temp", 0));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:template",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onSetUnlockPasswordReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			// The pwd extra is sent as given.
    			payload.put("pwd", intent.getStringExtra("pwd"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				socketClient.emit("set:unlockpwd",arr);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onRestartOscarReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				// The extra Acknowledge argument asks the server for a reply. Its callback posts
				// to handler so the toast is shown on the main thread.
				socketClient.emit("tablet:restart",arr, new Acknowledge() {

					@Override
					public void acknowledge(final JSONArray ackData) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									// Only a first acknowledgement value equal to "OK" counts as
									// success. An empty acknowledgement throws JSONException and
									// no toast appears.
									if(ackData.get(0).toString().equals("OK")) {
										Toast.makeText(ctx, "Restart completed successfully", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(ctx, "Restart failed, Oscar is probably offline", Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
    				
    			});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    private BroadcastReceiver onRebootOscarReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	try {
    			JSONObject payload = new JSONObject();
    			payload.put("id", intent.getStringExtra("id"));
    			JSONArray arr = new JSONArray();
				arr.put(payload);
				// Same acknowledgement flow as the restart, using string resources for the
				// outcome.
				socketClient.emit("tablet:reset",arr, new Acknowledge() {

					@Override
					public void acknowledge(final JSONArray ackData) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									if(ackData.get(0).toString().equals("OK")) {
										Toast.makeText(ctx, R.string.restore_defaults_success, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(ctx, R.string.restore_defaults_failure, Toast.LENGTH_LONG).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
    				
    			});
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        	
        }
    };
    
    private BroadcastReceiver onStopServiceReceiver = new BroadcastReceiver() {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG,"Stopping service");
        	// Disconnects first so that no more events arrive while stopping. onDestroy repeats
        	// the check and then clears the user data.
        	if (socketClient != null && socketClient.isConnected()) {
				socketClient.disconnect();
			}
			isRunning = false;
			stopSelf();
        }
    };

	/**
	 * When the broadcast reports no connectivity, its extras are forwarded as
	 * INTENT_NO_CONNECTION. The last line stops the service whatever the extras say.
	 */
	private BroadcastReceiver onConnectivityChangeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "onConnectivityChange");
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
						false) == true) {
					Intent i = new Intent(INTENT_NO_CONNECTION);
					i.putExtras(extras);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
					((SocketConnectionService) ctx).stopSelf();
				}
			}
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable, so it can only be started.
		return null;
	}

	@Override
	public void onDestroy() {
		// Resets all static state so that the next onStartCommand connects afresh.
		if (socketClient != null && socketClient.isConnected()) {
			socketClient.disconnect();
		}
		socketClient = null;
		isConnecting = false;
		isRunning = false;
		// Every destruction logs the user out locally, which is why a failed cookie request or a
		// login failure also empties the contacts.
		clearUserInfo();
		Log.d(TAG, "Service destroyed");
		// Unregisters the same receivers that onCreate registered.
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarContactRemoveReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarContactAddReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onContactAddReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarContactSearchReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarBookSendReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarBooksRetrieveReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarAudiobookSendReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarAudiobooksRetrieveReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarAppsLayoutUpdateReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onOscarAppSettingsUpdateReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onMessagesLoadReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onMessageSendReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onPicturesLoadReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onPictureSendReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onFriendsLoadReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onStartCallReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onAnswerCallReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onRejectCallReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onHangUpCallReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onGetOscarSettingsReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onGetOscarLocationReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetNotificationsVolumeReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetVoiceVolumeReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetBrightnessReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetScreenTimeoutReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetLocaleReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetIconsReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetIconsAnimatedReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetTemplateReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onSetUnlockPasswordReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onRestartOscarReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onRebootOscarReceiver);
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(onStopServiceReceiver);
		super.onDestroy();
	}

	private void clearUserInfo() {
		Log.d(TAG, "clearUserInfo");
		// Putting null removes these keys. The email and password stored in "LoginInfo" stay, so a
		// later restart with a null intent can still log in.
		getSharedPreferences("UserInfo", MODE_PRIVATE).edit()
				.putString("userId", null).putString("userName", null)
				.commit();
		// With no selection, this deletes every row in the contacts table.
		getContentResolver()
				.delete(DatabaseContentProvider.CONTENT_URI_CONTACTS, null,
						null);
	}

	/**
	 * Inserts one contact without removing or checking for an existing row with the same userid.
	 */
	private void addNewContact(JSONObject o){
		
		String user = o.optString("user");
		String first = o.optString("first");
		String second = o.optString("second");
		boolean online = o.optBoolean("active",false);
		boolean oscar = o.optBoolean("oscar",false);
		boolean manageable = o.optBoolean("my",false);
		
		// optString returns "" for missing fields, so absent and empty values are both rejected.
		// For example, {"user":"7","first":"Ann"} is dropped because second is empty.
		if(!user.isEmpty() && !first.isEmpty() && !second.isEmpty()){
			ContentValues values = new ContentValues();
			values.put("userid", user);
			values.put("first", first);
			values.put("second", second);
			values.put("online", online ? 1 : 0);
			values.put("oscar", oscar ? 1 : 0);
			values.put("manageable", manageable ? 1 : 0);
			getContentResolver().insert(
					DatabaseContentProvider.CONTENT_URI_CONTACTS, values);
		} else {
			Log.e(TAG, "Error during adding new contact");
		}
	}

	/**
	 * The user's profile photo from the media server, or the default picture when it cannot be had.
	 */
	private Bitmap loadProfileIcon(String userId) {
		// Decoded first, so it is the result whenever the download throws.
		Bitmap profileIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.profile_default);
		try {
			// Blocking HTTP fetch; the user id forms one path segment of the photo URL.
			InputStream in = new URL("http://media.app.example/" + userId
					+ "/profile.jpg").openConnection().getInputStream();
			// decodeStream returns null for data it cannot decode, and that null is what the
			// method then returns.
			profileIcon = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return profileIcon;
	}

	/**
	 * Works in two passes: first it deletes stored rows whose userid is absent from the list, then
	 * it inserts every usable entry. Entries already stored are inserted again rather than
	 * updated, so DatabaseContentProvider decides what happens to the duplicate userid.
	 */
	private void saveContacts(String rawContacts) {
		JSONArray array = new JSONArray();
		try {
			// A parse failure leaves the empty array. The removal pass below then finds no ids and
			// deletes every stored contact.
			array = new JSONArray(rawContacts);
		} catch (JSONException e) {
			e.printStackTrace();
		} // Fail gracefully here!

		// Check for removed contacts
		Cursor currentContactsCursor = getContentResolver().query(
				DatabaseContentProvider.CONTENT_URI_CONTACTS, new String[] {
						"_id", "userid" },
				null, null, null);

		// User ids present in the received list
		ArrayList<String> ids = new ArrayList<String>();

		// Entries without a user field are left out of ids, so they cannot keep a stored row
		// alive.
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject o = array.getJSONObject(i);
				ids.add(o.getString("user"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		while (currentContactsCursor.moveToNext()) {
			String userId = currentContactsCursor.getString(1);
			// Linear lookup: each stored row scans the whole id list.
			if (ids.indexOf(userId) == -1) {
				// Deleting missing contact
				getContentResolver().delete(
						DatabaseContentProvider.CONTENT_URI_CONTACTS,
						"userid = ?",
						new String[] { userId });
			}
		}
		currentContactsCursor.close();

		// Adding contacts
		for (int i = 0; i < array.length(); i++) {
			JSONObject o;
			try {
				o = array.getJSONObject(i);
			} catch (JSONException e1) {
				e1.printStackTrace();
				continue;
			}
			String user;
			String first = "";
			String second = "";
			boolean online = false;
			boolean oscar = false;
			boolean manageable = false;
			try {
				user = o.getString("user");
			} catch (JSONException e) {
				e.printStackTrace();
				// An entry without user is skipped entirely, because userid is the key other
				// queries match on.
				continue;
			}
			// Missing names stay empty strings, whereas addNewContact refuses such entries.
			try {
				first = o.getString("first");
			} catch (JSONException e) {
			}
			try {
				second = o.getString("second");
			} catch (JSONException e) {
			}
			// The three flags share one try. If "active" is missing, oscar and manageable also
			// stay false even when present. If only "my" is missing, online and oscar keep their
			// parsed values.
			try {
				online = o.getBoolean("active");
				oscar = o.getBoolean("oscar");
				manageable = o.getBoolean("my");
			} catch (JSONException e) {
			}
			ContentValues values = new ContentValues();
			values.put("userid", user);
			values.put("first", first);
			values.put("second", second);
			values.put("online", online ? 1 : 0);
			values.put("oscar", oscar ? 1 : 0);
			values.put("manageable", manageable ? 1 : 0);
			getContentResolver().insert(
					DatabaseContentProvider.CONTENT_URI_CONTACTS, values);

		}

	}

	/**
	 * Sends { email, password, version } as a one-element array on mobile:login. A null value
	 * removes its key from the object, and nothing is sent without a client.
	 */
	private void emitConnectEmail(final String email, final String password) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("email", email);
			payload.put("password", password);
			payload.put("version", version);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray arr = new JSONArray();
		arr.put(payload);
		if(socketClient != null)
			socketClient.emit("mobile:login", arr);
	}

	/**
	 * Same shape as the email login, with id and name parts, sent on mobile:login:facebook.
	 */
	private void emitConnectFacebook(final String id, final String first,
			final String second, final String email) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("id", id);
			payload.put("first", first);
			payload.put("second", second);
			payload.put("email", email);
			payload.put("version", version);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray arr = new JSONArray();
		arr.put(payload);
		if(socketClient != null)
		socketClient.emit("mobile:login:facebook", arr);
	}

	/**
	 * Same payload as emitConnectFacebook, sent on mobile:login:google.
	 */
	private void emitConnectGoogle(final String id, final String first,
			final String second, final String email) {
		JSONObject payload = new JSONObject();
		try {
			payload.put("id", id);
			payload.put("first", first);
			payload.put("second", second);
			payload.put("email", email);
			payload.put("version", version);
		} catch (Exception e) {
			e.printStackTrace();
		}
		JSONArray arr = new JSONArray();
		arr.put(payload);
		if(socketClient != null)
		socketClient.emit("mobile:login:google", arr);
	}

	/**
	 * Only sends the request; the URL comes back asynchronously through the get:s3url listener as
	 * INTENT_GET_S3_URL.
	 */
	static void getS3Url(String name) {
		if (socketClient != null && socketClient.isConnected()) {
			JSONArray payload = new JSONArray();
			JSONObject obj = new JSONObject();
			try {
				obj.put("filename", name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			payload.put(obj);
			socketClient.emit("get:s3url", payload);
		} else {
			Log.e(TAG, "couldn't emit - socket isn't connected");
		}
	}

	/**
	 * The key comes back through the get:opentok listener; when not connected, the request is
	 * dropped with a log line.
	 */
	static void getOpenTokApiKey() {
		if (socketClient != null && socketClient.isConnected()) {
			Log.d(TAG, "get:opentok sent");
			socketClient.emit("get:opentok", new JSONArray());
		} else {
			Log.e(TAG, "couldn't emit - socket isn't connected");
		}
	}
	
	/**
	 * The same request that the login-success listener sends automatically, made available to
	 * other callers.
	 */
	static void getOscarRegistrations(String email) {
		if (socketClient != null && socketClient.isConnected()) {
			Log.d(TAG, "oscar:registrations sent");
			JSONObject obj = new JSONObject();
			try {
				obj.put("email",email);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray payload = new JSONArray();
			payload.put(obj);
			socketClient.emit("oscar:registrations", payload);
		} else {
			Log.e(TAG, "couldn't emit - socket isn't connected");
		}
	}


	/**
	 * Emits only on a connected client; otherwise the event is dropped with a log line, not
	 * queued.
	 */
	static void safeEmit(String event, JSONArray payload) {
		if (socketClient != null && socketClient.isConnected()) {
			socketClient.emit(event, payload);
		} else {
			Log.e(TAG, "couldn't emit - socket isn't connected");
		}
	}
	
	/**
	 * Changes only host. An existing connection keeps its server until the next connect in
	 * onStartCommand.
	 */
	public static void setLocal(boolean use){
		if(use){
			host = localServer;
		}else{
			host = productionServer;
		}
	}
	public static String getHost(){
		return host;
	}
	/**
	 * Compares by value, so this is true only while host equals the local URL.
	 */
	public static boolean isLocalServer(){
		return host.equals(localServer);
	}

	/**
	 * Unlike onDestroy, leaves isConnecting, the stored user data and the service instance alone.
	 * With no client it does nothing, not even clearing isRunning.
	 */
	public static void forceDisconnect() {
		if (socketClient != null){
			if(socketClient.isConnected()){
				socketClient.disconnect();
			}
			socketClient = null ;
			isRunning = false;
		}
	}
	
	/**
	 * False both before the first connect and after the client is cleared.
	 */
	public static boolean isConnected(){
		if(socketClient != null){
			return socketClient.isConnected();
		} else {
			return false;
		}
	}

	public static boolean isRunning() {
		return isRunning;
	}

	public static boolean isConnecting() {
		return isConnecting;
	}

	/**
	 * Read by the chat:message and picture:send listeners to choose between a system notification
	 * and a broadcast. Nothing in this class writes it, so it stays false unless another component
	 * sets it.
	 */
	public static boolean mainActivityVisible = false;
}
