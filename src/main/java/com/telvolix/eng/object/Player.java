package com.telvolix.eng.object;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvolix.eng.BaseActivity;
import com.telvolix.eng.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Plays one mp3 URL. The MediaPlayer is static, so only one player exists across all instances.
 * The adapter constructor hands completion to the adapter; the activity constructor drives the
 * on-screen controls.
 */
public class Player implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {

	private static final String TAG = "VideoPlayer";
	// MediaPlayer
	private static MediaPlayer mediaPlayer;
	// ImageButton
	private ImageButton buttonPlayPause;
	private ImageButton buttonReload;
	// SeekBar
	private SeekBar seekBarProgress;
	private boolean repeat = false;
	public static boolean autoPlay = false;

	private int mediaFileLengthInMilliseconds; // this value contains the song
												// duration in milliseconds.
												// Look at getDuration() method
												// in MediaPlayer class

	private final Handler handler = new Handler();

	private String _mp3_url;
	private BaseActivity context;
	private boolean pauseByFocus = false;
	private ArticleAdapter adapter;
	private boolean mPlayerLoadCompletion = false;
	private boolean mPlayerLoadFailed = false;
	private MusicIntentReceiver myReceiver;

	public Player(ArticleAdapter adpt, String url) {
		context = null;
		adapter = adpt;
		_mp3_url = url;
		// A player left by an earlier instance is stopped and released first, so two never play at
		// once.
		if (mediaPlayer != null) {
			finishPlay();
		}
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		startShowLoading();

		try {
			// prepare() blocks until the source is ready, so it runs off the calling thread. The
			// load flag is set only when prepare succeeds.
			Runnable r = new Runnable() {

				@Override
				public void run() {
					try {
						mediaPlayer.setDataSource(_mp3_url);
						mediaPlayer.prepare();
						mPlayerLoadCompletion = true;
					} catch (IOException e) {
						mPlayerLoadFailed = true;
						Log.e(TAG, e.getMessage(), e);
					}
					Log.v(TAG, "Duration:  ===>" + mediaPlayer.getDuration());
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Activity mode loops by default (repeat = true). It also pauses when the audio output becomes
	 * noisy, and it follows audio focus.
	 */
	public Player(BaseActivity ctx, String mp3_url) {
		context = ctx;
		_mp3_url = mp3_url;
		adapter = null;
		repeat = true;
		setRepeatImage();
		// initView releases an earlier player first, so this player's receiver is registered after it.
		initView();
		myReceiver = new MusicIntentReceiver();
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		ctx.registerReceiver(myReceiver, filter);
		am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		// Losing focus pauses through the normal click path and sets pauseByFocus. Regaining focus
		// resumes only in that case, so a pause the user chose stays paused.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			public void onAudioFocusChange(int focusChange) {
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						pauseByFocus = true;
						onClick(buttonPlayPause);
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						pauseByFocus = true;
						onClick(buttonPlayPause);
					}
				} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
					/* Ducking is ignored. */
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
					if (mediaPlayer != null) {
						if (pauseByFocus) {
							pauseByFocus = false;
							if (!mediaPlayer.isPlaying()) {
								onClick(buttonPlayPause);
							}
						}
					}
				}
			}
		};
	}
	
	/**
	 * Expects mediaPlayer to be non-null. Afterwards the static player is null, and any call that
	 * touches it needs a new Player.
	 */
	public void finishPlay(){
		if(mediaPlayer.isPlaying()){
			mediaPlayer.stop();
		}
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer = null;
		handler.removeCallbacksAndMessages(null);

		if (myReceiver != null) {
			context.unregisterReceiver(myReceiver);
		}
		if (am != null && afChangeListener != null) {
			am.abandonAudioFocus(afChangeListener);
		}
	}

	public void pausePlay() {
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            buttonPlayPause.setImageResource(R.drawable.mediaplay);
        }
	}
	
	AudioManager am;
	AudioManager.OnAudioFocusChangeListener afChangeListener;

	@Override
	public void onClick(View v) {
		// Clicks are ignored until prepare has succeeded. mOnPlayerListener is called without a
		// null check, so it must be set before the first click.
		if (v.getId() == R.id.ButtonPlayPause) {
			if (!mPlayerLoadCompletion)
				return;
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				// Looping is applied again at every start, so a repeat toggle made while paused
				// still takes effect.
				mediaPlayer.setLooping(repeat);
				buttonPlayPause.setImageResource(R.drawable.mediapause);
				mOnPlayerListener.onPlayerStatusChanged(true, repeat);
			} else {
				mediaPlayer.pause();
				buttonPlayPause.setImageResource(R.drawable.mediaplay);
				mOnPlayerListener.onPlayerStatusChanged(false, repeat);
			}
			// Starts the one-second progress chain. The chain stops by itself once playback is
			// paused.
			primarySeekBarProgressUpdater();
		} else if (v.getId() == R.id.ButtonReload) {
			repeat = !repeat;
			mOnPlayerListener.onPlayerStatusChanged(mediaPlayer.isPlaying(), repeat);
			mediaPlayer.setLooping(repeat);
			setRepeatImage();
		}
	}

	/** Method which updates the SeekBar primary progress by current song playing position */
	private void primarySeekBarProgressUpdater() {
		// Reschedules itself every 1000 ms only while playing. A pause ends the chain, and the
		// next start begins a new one.
		if (mediaPlayer != null) {
			setProgreeValue();
			if (mediaPlayer.isPlaying()) {
				Runnable updater = new Runnable() {
					public void run() {
						primarySeekBarProgressUpdater();
					}
				};
				handler.postDelayed(updater, 1000);
			}
		}
	}

	private void setRepeatImage() {
		ImageButton btn = (ImageButton) context.findViewById(R.id.ButtonReload);
		btn.setImageResource(repeat ? R.drawable.stop_repeat : R.drawable.repeat);
	}

	private void setProgreeValue() {
		// The SeekBar shows a percent of the length: 45000 of 180000 ms gives 25. The label shows
		// remaining time: 135000 ms gives "2:15", and 5 seconds prints as "05".
		seekBarProgress.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / mediaFileLengthInMilliseconds) * 100)); // This math construction give a percentage of "was playing"/"song length"
		int second = (mediaFileLengthInMilliseconds - mediaPlayer.getCurrentPosition()) / 1000;
		int minuter = second / 60;
		second = second % 60;
		TextView timeText = (TextView) context.findViewById(R.id.PlayTimerText);
		timeText.setText(minuter + ":" + (second > 9 ? second : "0" + second));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Seeks only while playing. The length is divided by 100 first: 180000 / 100 * 40 = 72000
		// ms. Returning false lets the SeekBar handle the touch and move its thumb.
		if (v.getId() == R.id.SeekBarPlay) {
			/** Seekbar onTouch event handler. Method which seeks MediaPlayer to seekBar primary progress position */
			if (mediaPlayer.isPlaying()) {
				SeekBar sb = (SeekBar) v;
				int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100) * sb.getProgress();
				mediaPlayer.seekTo(playPositionInMillisecconds);
			}
		}
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// In adapter mode the finished player goes to the adapter. Otherwise only a non-looping
		// end resets the button and reports stopped.
		if (adapter != null) {
			adapter.onPrepared(mp);
		} else {
			if (mp.isLooping()) {

			} else {
				buttonPlayPause.setImageResource(R.drawable.mediaplay);
				mOnPlayerListener.onPlayerStatusChanged(false, repeat);
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		/** Method which updates the SeekBar secondary progress by current song loading from URL position */
		seekBarProgress.setSecondaryProgress(percent);
	}

	/**
	 * A local path is passed straight through. A network URL is copied to a temp file in 128-byte
	 * chunks until read returns 0 or less, and the file is then played.
	 */
	private void setDataSource(String path) throws IOException {
		if (!URLUtil.isNetworkUrl(path)) {
			mediaPlayer.setDataSource(path);
		} else {
			URL url = new URL(path);
			URLConnection cn = url.openConnection();
			cn.connect();
			InputStream stream = cn.getInputStream();
			if (stream == null)
				throw new RuntimeException("stream is null");
			File temp = File.createTempFile("mediaplayertmp", "dat");
			String tempPath = temp.getAbsolutePath();
			FileOutputStream out = new FileOutputStream(temp);
			byte buf[] = new byte[128];
			do {
				int numread = stream.read(buf);
				if (numread <= 0)
					break;
				out.write(buf, 0, numread);
			} while (true);
			out.close();
			mediaPlayer.setDataSource(tempPath);
			try {
				stream.close();
			} catch (IOException ex) {
				Log.e(TAG, "error: " + ex.getMessage(), ex);
			}
		}
	}

	public interface OnPlayerPrepared {
		public void onPrepared(MediaPlayer mp);

		/**
		 * status is true while playing; loop carries the current repeat setting.
		 */
		public void onPlayerStatusChanged(boolean status, boolean loop);
	}

	public OnPlayerPrepared mOnPlayerListener;

	/**
	 * Releases any earlier static player before creating a new one. The SeekBar max is 99, so
	 * progress runs from 0 to 99. The partial wake lock keeps the CPU running during playback with
	 * the screen off.
	 */
	private void initView() {
		if (mediaPlayer != null) {
			finishPlay();
		}
		// Get all UI view controllers
		buttonPlayPause = (ImageButton) context.findViewById(R.id.ButtonPlayPause);
		buttonPlayPause.setOnClickListener(this);
		buttonPlayPause.setImageResource(R.drawable.mediaplay);

		buttonReload = (ImageButton) context.findViewById(R.id.ButtonReload);
		buttonReload.setOnClickListener(this);

		// Seekbar changelistener, progress update
		seekBarProgress = (SeekBar) context.findViewById(R.id.SeekBarPlay);
		seekBarProgress.setMax(99); // It means 100% .0-99
		seekBarProgress.setOnTouchListener(this);

		// MediaPlayer creation-settings (AudioStreamType, WakeMode...)
		// and loading in a background thread
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		final MediaPlayer player = mediaPlayer;
		startShowLoading();

		try {
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// Tries the URL directly first. On IOException it downloads to a temp file and
					// prepares that. Any failure there sets mPlayerLoadFailed, which ends the
					// loading spinner. A player finished before its direct load ends stops there.
					try {
						player.setDataSource(_mp3_url);

						player.prepare(); // might take long! (for buffering, etc)
						mPlayerLoadCompletion = true;
					} catch (IOException e) {
						// Fall back to downloading the file to a temp file first
						try{
							URL url = new URL(_mp3_url);
						    URLConnection cn = url.openConnection();
						    cn.connect();
						    InputStream stream = cn.getInputStream();
						    if (stream == null)
						        throw new RuntimeException("stream is null");
						    File temp = File.createTempFile("mediaplayertmp", "dat");
						    String tempPath = temp.getAbsolutePath();
						    FileOutputStream out = new FileOutputStream(temp);
						    byte buf[] = new byte[128];
						    do {
						      int numread = stream.read(buf);
						      if (numread <= 0)
						        break;
						      out.write(buf, 0, numread);
						    } while (true);
						    out.close();
						    // The direct load may have left the player initialized: back to idle first.
						    player.reset();
						    player.setDataSource(tempPath);
						    
							player.prepare(); // might take long! (for buffering, etc)
							mPlayerLoadCompletion = true;
							
						    stream.close();
						}
						catch (Exception eth) {
							mPlayerLoadFailed = true;
							// A toast is made and shown on the UI thread.
							context.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(context, "Load mp3 failed.", Toast.LENGTH_SHORT).show();
								}
							});
							Log.e(TAG, e.getMessage(), e);
							return;
						}
					} catch (IllegalStateException e) {
						// The player was finished (its screen left) while it loaded.
						return;
					}
					Log.v(TAG, "Duration:  ===>" + player.getDuration());
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing without a screen (adapter mode) or when the layout has no PlayerLoading view.
	 * The spinner turns 10 degrees every 50 ms (200 degrees per second) until either load flag is
	 * set or the player is finished.
	 */
	private void startShowLoading() {
		final View v = context == null ? null : context.findViewById(R.id.PlayerLoading);
		if (v == null)
			return;
		v.setVisibility(View.VISIBLE);
		final View btn = context.findViewById(R.id.ButtonPlayPause);
		if (btn != null)
			btn.setVisibility(View.INVISIBLE);
		final MediaPlayer player = mediaPlayer;

		Thread th = new Thread(new Runnable() {
			private long startTime = System.currentTimeMillis();

			@Override
			public void run() {
				// Spin the loading indicator until loading completes or fails, or the player is finished
				while (!mPlayerLoadCompletion && player == mediaPlayer) {
					if (mPlayerLoadFailed) {
						break;
					}
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							float angel = v.getRotation();
							v.setRotation(angel + 10);
						}
					});
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Must call on UI thread
				context.runOnUiThread(new Runnable() {
					public void run() {
						if (player != mediaPlayer) {
							return;
						}
						if (mPlayerLoadFailed) {
							buttonPlayPause.setVisibility(View.INVISIBLE);
							return;
						}
						am.requestAudioFocus(afChangeListener,
								// Use the music stream.
								AudioManager.STREAM_MUSIC,
								// Request permanent focus.
								AudioManager.AUDIOFOCUS_GAIN);

						if (mOnPlayerListener != null) {
							mOnPlayerListener.onPlayerStatusChanged(false, repeat);
						}
						v.setVisibility(View.GONE);
						if (btn != null)
							btn.setVisibility(View.VISIBLE);
						// The duration is read only after prepare, because setProgreeValue divides
						// by it.
						mediaFileLengthInMilliseconds = mediaPlayer.getDuration();
						setProgreeValue();
						if (autoPlay && !mediaPlayer.isPlaying()) {
							onClick(btn);
						}
					}
				});
			}
		});
		th.start();
	}

	/**
	 * Pauses only if already playing, so an audio-becoming-noisy broadcast never starts playback.
	 */
	private class MusicIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					onClick(buttonPlayPause);
				}
			}
		}
	}
}
