/*
 * Runs a one-to-one OpenTok call screen that is audio-only or video depending on the launching
 * intent's "video" extra. onCreate reads the session id, token and API key, connects a Session,
 * and wires the buttons and two broadcast receivers. onConnected then publishes local audio (and
 * video for video calls) and prepares a per-second duration display, and onStreamReceived
 * subscribes to the first remote stream while later ones wait in mStreams. The hang-up button,
 * back key, a ringing phone, errors and dropped streams each disconnect the session if present and
 * finish the activity. Speaker and microphone state are changed during the call and restored in
 * onDestroy.
 */
package com.jaltabex.oscarjunior;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opentok.android.BaseVideoRenderer;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VideoCallActivity extends Activity implements Session.SessionListener,
    PublisherKit.PublisherListener, SubscriberKit.VideoListener {

  private final static String LOGTAG = "VideoCallActivity";
  private static final boolean SUBSCRIBE_TO_SELF = false;

  /**
   * Created while the activity is constructed on the main thread, so its runnables run there; only
   * reloadInterface posts to it.
   */
  protected Handler mHandler = new Handler();

  private String scopeId;
  private String callerId;

  /**
   * Created in onConnected and cancelled in onDisconnected and exit; its task starts at connect
   * for voice calls and at the first remote video frame for video calls.
   */
  private Timer updateCallDurationTimer;
  private TimerTask updateCallDuration;

  private ProgressBar mLoadingSub;
  /**
   * Remote streams announced by the session, in arrival order; only one is subscribed at a time
   * and the others are fallbacks for unsubscribeFromStream.
   */
  private ArrayList<Stream> mStreams;
  private RelativeLayout mPublisherViewContainer;
  private RelativeLayout mSubscriberViewContainer;
  private static AudioManager audioManager;

  private Subscriber mSubscriber;
  private Publisher mPublisher;
  private Session mSession;

  private String openTokApiKey;
  private Context ctx;

  private boolean video;
  private long userId;
  /**
   * Speakerphone state as found in onCreate, put back in onDestroy so the call's speaker toggling
   * does not outlast the screen.
   */
  private boolean isSpeakerOn;

  /**
   * Ends the call when a local broadcast with the action registered in onCreate arrives; unlike
   * the button and back key it sends no hangUpCall broadcast of its own.
   */
  private BroadcastReceiver onCallHungUpReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (mSession != null) {
        mSession.disconnect();
      }
      finish();
    }
  };

  /**
   * Listens to the system PHONE_STATE broadcast and ends the call only for the ringing state;
   * other states are ignored.
   */
  private BroadcastReceiver phoneCallReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
      if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

        // Tells the rest of the app, through the local bus, which caller id is being hung up.
        Intent it = new Intent("hangUpCall");
        it.putExtra("id", callerId);
        LocalBroadcastManager.getInstance(VideoCallActivity.this).sendBroadcast(it);

        if (mSession != null) {
          mSession.disconnect();
        }

        finish();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ctx = this;
    mStreams = new ArrayList<Stream>();
    // Microphone mute is a device-wide flag, so it is cleared at start and again in onDestroy
    // rather than assumed off.
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMicrophoneMute(false);
    isSpeakerOn = audioManager.isSpeakerphoneOn();

    Intent intent = getIntent();

    final String sessionCall = intent.getStringExtra("session");
    final String token = intent.getStringExtra("token");
    video = intent.getBooleanExtra("video", false);
    Log.d("video", video + "");
    callerId = intent.getStringExtra("callerId");
    openTokApiKey = intent.getStringExtra("openTokApiKey");

    setContentView(R.layout.activity_video_call);

    mPublisherViewContainer = (RelativeLayout) findViewById(R.id.publisherview);
    mSubscriberViewContainer = (RelativeLayout) findViewById(R.id.subscriberview);

    mLoadingSub = (ProgressBar) findViewById(R.id.loadingSpinner);

    final ImageButton muteCallButton = (ImageButton) findViewById(R.id.button_mute);
    final ImageButton unmuteCallButton = (ImageButton) findViewById(R.id.button_unmute);
    final ImageButton SpeakerCallButton = (ImageButton) findViewById(R.id.button_speaker);
    final ImageButton muteSpeakerCallButton = (ImageButton) findViewById(R.id.button_speaker_mute);


    // Video calls are fixed to landscape and voice calls to portrait.
    if (video) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      Log.d("VideoCallActivity", "voicecall");
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    sessionConnect(sessionCall, token);
    // Lets the call screen show over the lock screen; the same flags are cleared in onDestroy.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    // Makes the hardware volume keys adjust call volume instead of media volume.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

    ImageButton endCallButton = (ImageButton) findViewById(R.id.button_hangup);
    // Besides user taps, the two-hour timeout in onConnected triggers this listener through
    // performClick.
    endCallButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        Intent it = new Intent("hangUpCall");
        it.putExtra("id", callerId);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(it);

        if (mSession != null) {
          mSession.disconnect();
        }
        finish();
      }
    });

    // The mute and unmute buttons swap visibility, so only the one matching the current microphone
    // state is shown.
    muteCallButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        audioManager.setMicrophoneMute(true);
        muteCallButton.setVisibility(View.GONE);
        unmuteCallButton.setVisibility(View.VISIBLE);
      }
    });

    unmuteCallButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        audioManager.setMicrophoneMute(false);
        muteCallButton.setVisibility(View.VISIBLE);
        unmuteCallButton.setVisibility(View.GONE);
      }
    });

    // SpeakerCallButton switches the speaker off and reveals muteSpeakerCallButton, which switches
    // it back on; subscribeToStream picks the starting pair for voice calls.
    SpeakerCallButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        audioManager.setSpeakerphoneOn(false);
        SpeakerCallButton.setVisibility(View.GONE);
        muteSpeakerCallButton.setVisibility(View.VISIBLE);
      }
    });

    muteSpeakerCallButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        audioManager.setSpeakerphoneOn(true);
        SpeakerCallButton.setVisibility(View.VISIBLE);
        muteSpeakerCallButton.setVisibility(View.GONE);
      }
    });

    // Both receivers are registered here and unregistered in onDestroy; Context.unregisterReceiver
    // throws IllegalArgumentException for a receiver that was never registered.
    LocalBroadcastManager.getInstance(this)
        .registerReceiver(onCallHungUpReceiver, new IntentFilter("hungUpCall"));
    registerReceiver(phoneCallReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    // The session is disconnected only when the activity is finishing, so a plain stop, such as
    // going to the background, keeps the call connected.
    if (isFinishing()) {
      if (mSession != null) {
        mSession.disconnect();
      }
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Restores the speaker state saved in onCreate and unmutes the microphone, since both settings
    // outlive this activity.
    audioManager.setSpeakerphoneOn(isSpeakerOn);
    audioManager.setMicrophoneMute(false);

    LocalBroadcastManager.getInstance(this).unregisterReceiver(onCallHungUpReceiver);
    unregisterReceiver(phoneCallReceiver);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // The back key behaves like the hang-up button: it broadcasts hangUpCall with the caller id,
    // disconnects and finishes.
    Intent it = new Intent("hangUpCall");
    it.putExtra("id", callerId);
    LocalBroadcastManager.getInstance(VideoCallActivity.this).sendBroadcast(it);

    if (mSession != null) {
      mSession.disconnect();
    }
    finish();
  }

  private void exit() {
    // Cancels the timer on the calling thread, then disconnects and finishes on the UI thread, so
    // it can be called from a background thread.
    if (updateCallDurationTimer != null) {
      updateCallDurationTimer.cancel();
    }
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (mSession != null) {
          mSession.disconnect();
        }
        finish();
      }
    });
  }

  /**
   * Turns each byte into two lowercase hex digits; for example byte -1 becomes "ff" and byte 10
   * becomes "a", padded to "0a".
   */
  private static String bytesToHexString(byte[] data) {
    StringBuilder stringBuilder = new StringBuilder();
    for (byte datum : data) {
      String addition = Integer.toHexString(0xFF & datum);
      if (addition.length() == 1) stringBuilder.append('0');
      stringBuilder.append(addition);
    }
    return stringBuilder.toString();
  }

  /**
   * Re-adds the current subscriber's view after 500 ms, and does nothing if no subscriber exists
   * by then.
   */
  public void reloadInterface() {
    mHandler.postDelayed(new Runnable() {
      @Override public void run() {
        if (mSubscriber != null) {
          attachSubscriberView(mSubscriber);
        }
      }
    }, 500);
  }

  /**
   * Does nothing when a session already exists; with a null or empty key only an error is logged
   * and mSession stays null.
   */
  private void sessionConnect(String sessionCall, String token) {
    Log.d("sessionConnect", openTokApiKey + "");
    if (mSession == null) {
      if (openTokApiKey != null && !openTokApiKey.isEmpty()) {
        mSession = new Session(this, openTokApiKey, sessionCall);

        mSession.setSessionListener(this);
        mSession.connect(token);
      } else {
        Log.e("OpenTok sessionConnect", "missing API key");
      }
    }
  }

  @Override public void onConnected(Session session) {
    Log.i(LOGTAG, "Connected to the session.");

    // The publisher is created once per session; setPublishVideo(false) for voice calls sends
    // audio only.
    if (mPublisher == null) {
      mPublisher = new Publisher(this, "publisher");
      mPublisher.setPublishVideo(video);
      mPublisher.setPublisherListener(this);
      attachPublisherView(mPublisher);
      mSession.publish(mPublisher);
    }

    final TextView callInfo = (TextView) findViewById(R.id.call_info);
    runOnUiThread(new Runnable() {
      @Override public void run() {
        callInfo.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      }
    });

    updateCallDurationTimer = new Timer();

    // callDurationTime counts ticks of the once-a-second schedule, so it is elapsed seconds since
    // scheduling.
    updateCallDuration = new TimerTask() {
      int callDurationTime = 0;

      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            // For 65 ticks, min is "1" and s is 5, padded to "05", giving "1:05"; minutes are not
            // capped, so 3600 ticks shows "60:00".
            String min = String.valueOf(callDurationTime / 60);
            int s = callDurationTime % 60;
            String sec = String.valueOf(s);
            if (s < 10) {
              sec = '0' + sec;
            }
            callInfo.setText(getResources().getString(R.string.call_duration) + ": "
                + min
                + ":"
                + sec);
          }
        });
        callDurationTime++;
        // timer timeout (2h)
        if (callDurationTime == 7200) {
          // The tick runs on the Timer's thread, so the click is posted to the UI thread, and
          // going through the button sends the same hangUpCall broadcast as a user tap.
          VideoCallActivity.this.runOnUiThread(new Runnable() {
            @Override public void run() {
              ImageButton endCallButton = (ImageButton) findViewById(R.id.button_hangup);
              endCallButton.performClick();
            }
          });
        }
      }
    };

    // Voice calls start counting at connect, while video calls wait for onVideoDataReceived;
    // Timer.schedule throws IllegalStateException when the task is already scheduled or the timer
    // cancelled, and that is ignored.
    if (!video) {
      try {
        updateCallDurationTimer.schedule(updateCallDuration, 0, 1000);
      } catch (IllegalStateException e) {

      }
    }
  }

  /**
   * Removes both views and clears all session state, so later null checks skip the disconnect
   * calls, then stops the timer and finishes.
   */
  @Override public void onDisconnected(Session session) {
    Log.i(LOGTAG, "Disconnected from the session.");

    if (mPublisher != null) {
      mPublisherViewContainer.removeView(mPublisher.getView());
    }

    if (mSubscriber != null) {
      mSubscriberViewContainer.removeView(mSubscriber.getView());
    }

    mPublisher = null;
    mSubscriber = null;
    mStreams.clear();
    mSession = null;

    if (updateCallDurationTimer != null) {
      updateCallDurationTimer.cancel();
    }
    finish();
  }

  @Override
  public void onStreamReceived(Session session, Stream stream) {
    mStreams.add(stream);
    // Only the first stream is subscribed; later streams stay queued in mStreams.
    if (mSubscriber == null) {
      subscribeToStream(stream);
    }
  }

  private void subscribeToStream(Stream stream) {
    mSubscriber = new Subscriber(this, stream);
    mSession.subscribe(mSubscriber);
    mSubscriber.setSubscribeToAudio(true);

    // Video calls start on speakerphone with the spinner shown until the first frame, while voice
    // calls start on the earpiece with the button that turns the speaker on visible.
    if (video) {
      mSubscriber.setVideoListener(this);
      mSubscriber.setSubscribeToVideo(true);
      //dall'inizio audio vivavoce

      audioManager.setSpeakerphoneOn(true);
      mLoadingSub.setVisibility(View.VISIBLE);
    } else {
      mSubscriber.setSubscribeToVideo(false);
      audioManager.setSpeakerphoneOn(false);
      findViewById(R.id.button_speaker).setVisibility(View.GONE);
      findViewById(R.id.button_speaker_mute).setVisibility(View.VISIBLE);
    }
  }

  /**
   * With streams A (subscribed) and B queued, dropping A removes its view and subscribes to B;
   * dropping B only removes it from the list and keeps A.
   */
  private void unsubscribeFromStream(Stream stream) {
    mStreams.remove(stream);
    if (mSubscriber.getStream().getStreamId().equals(stream.getStreamId())) {
      mSubscriberViewContainer.removeView(mSubscriber.getView());
      mSubscriber = null;
      if (!mStreams.isEmpty()) {
        subscribeToStream(mStreams.get(0));
      }
    }
  }

  /**
   * Sizes the remote view to the full display in pixels, filling it with scaled video.
   */
  private void attachSubscriberView(Subscriber subscriber) {
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
            getResources().getDisplayMetrics().heightPixels);
    mSubscriberViewContainer.addView(mSubscriber.getView(), layoutParams);
    subscriber.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
  }

  /**
   * Places the local preview as a 320 by 240 pixel box in the bottom-right corner with 8 dp
   * margins.
   */
  private void attachPublisherView(Publisher publisher) {
    mPublisher.setStyle(BaseVideoRenderer.STYLE_VIDEO_SCALE, BaseVideoRenderer.STYLE_VIDEO_FILL);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(320, 240);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    layoutParams.bottomMargin = dpToPx(8);
    layoutParams.rightMargin = dpToPx(8);
    mPublisherViewContainer.addView(mPublisher.getView(), layoutParams);
  }

  /**
   * Any session error ends the call without notifying the rest of the app.
   */
  @Override public void onError(Session session, OpentokError exception) {
    Log.i(LOGTAG, "Session exception: " + exception.getMessage());
    if (mSession != null) {
      mSession.disconnect();
    }
    finish();
  }

  @Override
  public void onStreamDropped(Session session, Stream stream) {
    if (mSubscriber != null) {
      unsubscribeFromStream(stream);
    }
    // A stream still waiting in mStreams has taken the dropped one's place: the call goes on.
    if (!mStreams.isEmpty()) {
      return;
    }
    if (mSession != null) {
      mSession.disconnect();
    }
    finish();
  }

  @Override public void onStreamCreated(PublisherKit publisher, Stream stream) {

  }

  /**
   * The local stream going away ends the call the same way as an error.
   */
  @Override public void onStreamDestroyed(PublisherKit publisher, Stream stream) {
    if (mSession != null) {
      mSession.disconnect();
    }
    finish();
  }

  @Override public void onError(PublisherKit publisher, OpentokError exception) {
    Log.i(LOGTAG, "Publisher exception: " + exception.getMessage());
    if (mSession != null) {
      mSession.disconnect();
    }
    finish();
  }

  @Override public void onVideoDisabled(SubscriberKit subscriberKit, String s) {
    Log.i(LOGTAG, "Video quality changed. It is disabled for the subscriber.");
  }

  /**
   * Hides the spinner, shows the remote video and starts the duration timer at the first frame; a
   * second call makes the schedule throw, which is ignored.
   */
  @Override public void onVideoDataReceived(SubscriberKit subscriberKit) {
    Log.i(LOGTAG, "First frame received");

    mLoadingSub.setVisibility(View.GONE);
    attachSubscriberView(mSubscriber);
    try {
      updateCallDurationTimer.schedule(updateCallDuration, 0, 1000);
    } catch (IllegalStateException e) {
    }
  }

  @Override public void onVideoDisableWarning(SubscriberKit subscriber) {
    Log.d(LOGTAG, "onVideoDisableWarning");
  }

  @Override public void onVideoDisableWarningLifted(SubscriberKit subscriber) {
    Log.d(LOGTAG, "onVideoDisableWarningLifted");
  }

  @Override public void onVideoEnabled(SubscriberKit subscriber, String reason) {
    Log.d(LOGTAG, "onVideoEnabled");
  }

  /**
   * Truncates toward zero: at density 2.0, 8 dp gives 16 px, and at density 1.33, 8 dp gives
   * 10.64, returned as 10.
   */
  private int dpToPx(int dp) {
    double screenDensity = this.getResources().getDisplayMetrics().density;
    return (int) (screenDensity * (double) dp);
  }
}
