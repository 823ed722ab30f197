/*
 * Drives the radio player screen. It starts and binds the AudioSignal service and sets up a menu
 * dialog, a volume bar kept in step with the music stream, a play-time counter, an optional banner
 * ad, and share, rate and exit actions. When the binder arrives, onServiceConnected pulls status,
 * metadata and album art into the views and starts a once-a-second timer. Later changes arrive as
 * AudioSignal broadcasts handled by UpdateReceiver, which is registered in onResume and
 * unregistered in onPause. A ringing call stops playback and remembers whether audio was on, and
 * onResume plays again once the phone is idle.
 */
package com.melratec.radyo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melratec.radyo.data.information;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.tt.bursa.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main player screen. It binds to and starts AudioSignal, mirrors its state through broadcasts
 * received by UpdateReceiver, and pauses playback during phone calls. Several views are static
 * so that stopchangeicon() can reach them without an instance; they are valid only after MusicOn()
 * has run.
 */
@SuppressLint("NewApi") public class MainActivity extends BaseActivity {

	/**
	 * Set from the binder in onServiceConnected and cleared in onServiceDisconnected. Most methods
	 * below call it without a null check, so they assume the service is connected.
	 */
	public static  AudioSignal audioSignal;
 
	/**
	 * Kept so that onDestroy can pass the same intent to stopService.
	 */
	private Intent bindIntent;
	/**
	 * Assigned in MusicOn and toggled as a pair: one button is visible and enabled while the other
	 * is hidden and disabled.
	 */
	private static Button BtnPlay;
	private static Button BtnStop;
	private TextView radioName;
	private static TextView radioCounter;
	private static TextView trackName;
	private static TextView artistName;
	private static TextView radioStatus;
	private SeekBar volControl;
	private String LOADING;
	private UpdateReceiver updateReceiver;
	/**
	 * Set to true when the exit dialog opens, and set again when exit is confirmed.
	 */
	private static boolean audioOff;
	/**
	 * Registered in MusicOn against system settings, so volume changes made outside the seek bar
	 * move it too.
	 */
	private ContentObserver mVolumeObserver;
	private AudioManager AudioMgr;
	/**
	 * Compared with the service's current station type in the MODE_PLAYING branch.
	 */
	private static final String SIGNAL_AAC = "aac";
	private Handler handler;
	private AdView adView;
	private TelephonyManager phoneMngr;
	private Timer timer;
	/**
	 * MusicOn compares this with "yes", and "yes" hides the artist or track view. The default "no"
	 * leaves both views visible.
	 */
	String ShowArtist = "no";
	String ShowTrack = "no";
	private Button button;
	/**
	 * The activity as a context, used for the menu dialog and for decoding the logo bitmap inside
	 * listeners.
	 */
	final Context context = this;
	
		
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.place_autocomplete_item_powered_by_google);
        
       
        
       // This view opens the menu dialog. Each dialog button runs its action and then dismisses
       // the dialog, while the title bar button only dismisses it.
       button = findViewById(R.id.radioCounter);
       button.setOnClickListener(new View.OnClickListener() {

           public void onClick(View arg0) { 
            
           final Dialog dialog = new Dialog(context);
           dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
           dialog.setContentView(R.layout.mr_media_route_chooser_dialog);
 
           Button dialogButton = dialog.findViewById(R.id.title_bar);
           dialogButton.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                dialog.dismiss();
               }
           });
           
           Button btnShare = dialog.findViewById(R.id.btnOff);
            btnShare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	share();
                  dialog.dismiss();
                }
            });
            
            Button btnExit = dialog.findViewById(R.id.media_route_list);
            btnExit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Off();
                  dialog.dismiss();
                }
            });
            
            Button btnRate = dialog.findViewById(R.id.dialogButton);
            btnRate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	rate();
                  dialog.dismiss();
                }
            });
             
           dialog.show();
 
           }
        });
               
        // BIND_AUTO_CREATE creates the service if it is not running. Any exception here is
        // swallowed, which leaves audioSignal null until a connection arrives.
        try {
        bindIntent = new Intent(this, AudioSignal.class);
		bindService(bindIntent, radioConnection, Context.BIND_AUTO_CREATE);
		
        } catch  (Exception e){ }
        
        phoneMngr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);       
    	// Only call-state changes are listened for. onDestroy removes the listener with
    	// LISTEN_NONE.
    	if (phoneMngr != null) phoneMngr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);	
				
    	
        handler = new Handler();
    		
    		
    		// The binder is delivered later on the main thread, so onServiceConnected runs only
    		// after this setup and onCreate have returned.
    		MusicOn();
        	        
	}
        /**
         * Styles the views from string resources, ties the volume bar to the music stream, starts
         * the service and shows the ad. Everything sits in one try block. An exception at any
         * step, such as a resource string that is not a number or a colour, stops the remaining
         * steps and is only printed.
         */
        public void MusicOn() {
        	try {
        	
        	
        	// createFromAsset throws if the font file is absent, and the rest of setup is then
        	// skipped.
        	Typeface font = Typeface.createFromAsset(getAssets(), "main.ttf");
        	 
        	 /** Number Size*/
	     	String SizeMain = getResources().getString(R.string.radioname_tex_color);
	     	// Each of these resource strings is parsed as a whole number and later used as a text
	     	// size in sp. For example, "18" gives 18sp, and a non-numeric value throws
	     	// NumberFormatException.
	     	int sizemain = Integer.parseInt( SizeMain );
	     	
	     	String SizeStatus = getResources().getString(R.string.radiostatus_tex_color);
	     	int sizestatus = Integer.parseInt( SizeStatus );
	     	
	     	String SizeCounter = getResources().getString(R.string.radiocounter_tex_color);
	     	int sizecounter = Integer.parseInt( SizeCounter );
	     	
	     	String SizeTrack = getResources().getString(R.string.trackname_text_size);
	     	int sizetrack = Integer.parseInt( SizeTrack );
	     	
	     	String SizeArtist = getResources().getString(R.string.wallet_buy_button_place_holder);
	     	int sizeartist = Integer.parseInt( SizeArtist );
	     	
	     	/** Button */
    		BtnPlay = findViewById(R.id.place_autocomplete_prediction_secondary_text);
    		BtnStop = findViewById(R.id.MainPlayer);
    		// The state before any broadcast arrives: Play is enabled and Stop is disabled.
    		BtnPlay.setEnabled(true);
    		BtnStop.setEnabled(false);
    		    		
    		
    		/**  TextView Radio Name*/
    		radioName = findViewById(R.id.place_autocomplete_powered_by_google);
    		// Color.parseColor accepts forms such as "#RRGGBB" and throws on text it cannot parse.
    		radioName.setTextColor(Color.parseColor(getResources().getString(R.string.radiocounter_text_size)));
    		radioName.setTypeface(font);
    		radioName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizemain);
    		
    		/**  TextView Radio Counter*/
    		radioCounter = findViewById(R.id.place_autocomplete_prediction_primary_text);
    		radioCounter.setTextColor(Color.parseColor("#FFFFFF"));
    		radioCounter.setTypeface(font);
    		radioCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizecounter);
    		
    		/**  TextView Radio status*/
    		radioStatus = findViewById(R.id.place_autocomplete_progress);
    		radioStatus.setTextColor(Color.parseColor("#FFFFFF"));
    		radioStatus.setTypeface(font);
    		radioStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizestatus);
    		
    		/**  TextView Artist */
    		artistName = findViewById(R.id.radioStatus);
    		artistName.setTextColor(Color.parseColor("#FFFFFF"));
    		artistName.setTypeface(font);
    		// "yes" removes the view from the layout with GONE rather than only hiding it.
    		if (ShowArtist.equals("yes")){
        		artistName.setVisibility(View.GONE);
        	}
    		
    		     		
    		artistName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeartist);
    		
    		/**   TextView Track*/
    		trackName = findViewById(R.id.radioName);
    		trackName.setTextColor(Color.parseColor("#FFFFFF"));
    		trackName.setTypeface(font);
    		trackName.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizetrack);
    		if (ShowTrack.equals("yes")){
    			trackName.setVisibility(View.GONE);
        	}
    		
    		
    		/**  Other */
    		LOADING = getResources().getString(R.string.share_via);
    					
    		AudioMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    		// The seek bar range matches the music stream's steps, so one bar step is one volume
    		// step.
    		int maxVolume = AudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    		int curVolume = AudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    				
    		volControl = findViewById(R.id.volumebar);
    		volControl.setMax(maxVolume);
    		volControl.setProgress(curVolume);		
    				
    		volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    					
    			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
    				// Fires for user drags and also for setProgress calls from onKeyDown and the
    				// volume observer. The flag 0 applies the change without showing the system
    				// volume UI.
    				AudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    				
    			}
    					
    			public void onStartTrackingTouch(SeekBar seekBar) {
    				
    				}
    					
    			public void onStopTrackingTouch(SeekBar seekBar) {
    				
    				}
    			});
    			
    				          	
    		    Handler mHandler = new Handler();
    		    // The Handler ties callbacks to the main thread where it is created, so onChange
    		    // can touch the seek bar directly.
    		    mVolumeObserver = new ContentObserver(mHandler)
    		    {
    		    	public  void  onChange(boolean selfChange) 
    		    	{
    		    		super.onChange(selfChange);
    		    		// Re-reads the stream volume and moves the bar. The resulting
    		    		// onProgressChanged writes back the same value.
    		    		if (volControl != null && AudioMgr != null) {
    		    			int volume = AudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    		    			volControl.setProgress(volume);
    				
    		    		}
    		    	}
    		    };
    		    // Observes the whole system settings URI including descendants, so any settings
    		    // change, not only volume, triggers a re-read.
    		    getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, mVolumeObserver);
    				
    		    // The service is started as well as bound, so it is not tied to the binding alone.
    		    // onDestroy stops it only when it is idle.
    		    startService(new Intent(this,AudioSignal.class));
    		    
    		    displayAd();
    			
    			   
    			 
			} catch (Exception e1) {
				e1.printStackTrace();
		}
        }
      
        /**
         * Volume keys are routed through the seek bar: progress moves by one and onProgressChanged
         * sets the stream volume. ProgressBar clamps progress to 0..max, so with a max of 15,
         * volume up at 15 stays at 15. Returning true marks the key as handled; other keys go to
         * the default handling.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            boolean processed = false;
            // The seek bar is looked up again on each key press rather than read from the field.
            volControl = findViewById(R.id.volumebar);
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
            int index = volControl.getProgress();
            volControl.setProgress(index+1);
            processed = true;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
            int index = volControl.getProgress();
            volControl.setProgress(index-1);
            processed = true;
            }
            else
            processed = super.onKeyDown(keyCode, event);
            return processed;
            }

        
        private final ServiceConnection radioConnection = new ServiceConnection() {
    		public void onServiceConnected(ComponentName className, IBinder service) {
    			// The cast relies on AudioSignal returning its RadioBinder from onBind.
    			audioSignal = ((AudioSignal.RadioBinder) service).getService();
    			// The labels and the counter need audioSignal, which is set only on the line
    			// above. That is why the first refresh and the timer start here and not in
    			// onCreate.
    			updateStatus();
    			updateMetadata();
    			if(information.EnableLastFm.equals("yes"))
    			{
    				updateAlbum();
    			}else{
    				System.out.println("LastFm is not enable");
    				}
    			updatePlayTimer();
    			
    			audioSignal.showNotification();
    			    			
    			// When autoplay is not "yes", playback waits for the Play button.
    			if(information.EnableAutoplay.equals("yes"))
    			{
    			audioSignal.play();
    			}
    			     			
    		}

    		
    		public void onServiceDisconnected(ComponentName className) {
    			// The system calls this when the connection is lost, not when the activity
    			// unbinds.
    			audioSignal = null;
    		}			
    	};
    	
    	BroadcastReceiver headphones = new BroadcastReceiver() {
        	public void onReceive(Context context, Intent intent) {
        	if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        	    // The "state" extra is 0 for unplugged and 1 for plugged. The default of 4, used
        	    // when the extra is missing, falls through to "others".
        	    int state = intent.getIntExtra("state", 4);
        	    String mes;
        	    if(state == 0){
        	    	mes = "out";
        	    }
        	    else if(state == 1){
        	    	mes = "in";
        	    }
        	    else {
        	    	mes = "others";
        	    }
        	    
        	    // A dialog is shown for every headset plug broadcast received while the activity
        	    // is resumed.
        	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	    builder.setTitle("Headset broadcast");
        	    builder.setMessage(mes);
        	    builder.setPositiveButton("Okey-dokey", new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int which) {
        	            dialog.dismiss();
        	        }
        	    });
        	    builder.create().show();
        	}
        	}
        	};
        	/**
        	 * Records whether the service was playing when a call started ringing. It is reset to
        	 * false only in onResume, after playback resumes.
        	 */
        	private boolean audioOncall = false;
            PhoneStateListener phoneStateListener = new PhoneStateListener() {
      	  @Override
      	  public void onCallStateChanged(int state, String incomingNumber) {
      	  // Ringing records the play state and stops audio. On idle and off-hook, if audio had
      	  // been playing, the code clears the labels, shows the logo and starts MainActivity
      	  // again, so onResume can resume playback once the phone is idle.
      	  switch(state){
      	    case TelephonyManager.CALL_STATE_IDLE:
      	        if(audioOncall){
      	        	resetMetadata();
                      UpdatetoLogo();
      	            Intent reset = new Intent(getApplicationContext(), MainActivity.class);
      	            startActivity(reset);
      	        }
      	        break;
      	    case TelephonyManager.CALL_STATE_RINGING:
      	        // Read before stopOncall, so it captures the state from before the stop.
      	        audioOncall = audioSignal.isPlaying();
      	        stopOncall();
      	        break;
      	    case TelephonyManager.CALL_STATE_OFFHOOK:     	    	
      	        if(audioOncall){          	        	
      	        	// ... reset metadata
                      resetMetadata();
                      UpdatetoLogo();
      	            // .. and reset activity
      	            Intent reset = new Intent(getApplicationContext(), MainActivity.class);
      	            startActivity(reset);
      	        }
      	    break;
      	    };
      	  super.onCallStateChanged(state, incomingNumber);
      	 }
      	};
        	
        
      public void displayAd(){

		   // Any value other than "yes" collapses the ad container instead of loading a banner.
		   if(information.Enableads.equals("yes"))
		   {
			   try {
	      	    // Destroys an earlier banner first, so repeated calls do not keep an old ad alive.
	      	    if (adView != null){
	      	        adView.destroy();
	      	    }
	      	    adView = new AdView(this);
	      	    adView.setAdSize(AdSize.SMART_BANNER);
	      	    adView.setAdUnitId(information.PublisherID);
	      	    
	      	 LinearLayout layout = findViewById(R.id.BtnPlay);
	      	    layout.addView(adView);  
	      	 // Requests from the emulator and the listed device id are marked as test requests.
	      	 AdRequest adRequest=new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE").build();
	      	      adView.loadAd(adRequest);
	      	    
	      	} catch (OutOfMemoryError e) {
	      	    e.printStackTrace();
	      	} catch (Exception e) {
	      	    e.printStackTrace();
	      	}
			
		   } else 
		   	{
			   LinearLayout layout = findViewById(R.id.BtnPlay);
	      	   // Zero width and height plus INVISIBLE make the container take no space when ads
	      	   // are off.
	      	   layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	      	   layout.setVisibility(View.INVISIBLE);
		   	}
		   
	}
         /**
          * Shows the play time at once, then refreshes it every 1000 ms. Timer tasks run on a
          * background thread, so each tick posts to a Handler created here on the main thread
          * before touching the view. onDestroy cancels the Timer.
          */
         public void updatePlayTimer() {
    		radioCounter.setText(audioSignal.getPlayingTime());
    		
    		final Handler handler = new Handler();
            timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {       
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {                 
                            	radioCounter.setText(audioSignal.getPlayingTime());   
                        	
                        }
                    });
                }
            };
            // A delay of 0 runs the first tick immediately, followed by one tick per second after
            // each run.
            timer.schedule(doAsynchronousTask, 0, 1000); 
    	}
       
     /**
      * The View parameter is unused. The buttons change later, when UpdateReceiver gets the
      * service's broadcasts.
      */
     public void StartMusic(View view) {
    
    	
    	audioSignal.play();	
    	   	
    	
    }
     
     public void startOncall(){    	 
     	audioSignal.play();
     }
     
     /**
      * Puts the screen into its stopped state: Play shown and enabled, Stop hidden and disabled,
      * labels cleared and the counter back to 00:00.
      */
     public static void stopchangeicon(){
 		BtnPlay.setEnabled(true);
 		BtnStop.setEnabled(false);
 		BtnStop.setVisibility(View.INVISIBLE);
  		BtnPlay.setVisibility(View.VISIBLE);
  		artistName.setText("");
  		trackName.setText("");
  		radioCounter.setText("00:00");
  		radioStatus.setText("");
 	}

    /**
     * Stops playback, clears the labels and the art, then removes the notification. The buttons
     * are left for UpdateReceiver to switch.
     */
    public void StopMusic(View view) {
    	
       audioSignal.stop();
       
       resetMetadata();
       UpdatetoLogo();
       audioSignal.exitNotification();
       
    }
    
    /**
     * Stops playback without clearing labels or the notification, as the ringing-call branch
     * needs.
     */
    public void stopOncall() {
        
        audioSignal.stop();
      
  }
      
    public void UpdatetoLogo() {            
          try {                    	    
              // Decodes the bundled drawable on each call and sets it as the background of the
              // layout that also holds album art, replacing any cover.
              Bitmap bitlogo = BitmapFactory.decodeResource(context.getResources(),
                      R.drawable.back_activo);
              BitmapDrawable logo = new BitmapDrawable(bitlogo);
              
              LinearLayout linear = findViewById(R.id.place_autocomplete_separator);               
                  linear.setBackgroundDrawable(logo);                  
              
          } catch (Exception e) {
              e.printStackTrace();
          }
          
          
      }
    
    /**
     * Uses the service's cover as the background when there is one and at least one of artist or
     * track is non-empty; otherwise it falls back to the logo. For example, a cover with artist ""
     * and track "Song" is shown, but a cover with both fields empty gives the logo.
     */
    public void updateAlbum() {
     	LinearLayout linear = findViewById(R.id.place_autocomplete_separator);
         
         	String artist = audioSignal.getArtist();
         	String track = audioSignal.getTrack();
         	Bitmap albumCover = audioSignal.getAlbumCover();
                   
         	if (albumCover != null && (!artist.equals("") || !track.equals(""))) {            
         		// Allocates an 800 by 800 ARGB bitmap and draws the cover into it, scaled to fill
         		// and clipped to a circle centred at 399.5, 399.5 with radius 400.
         		int targetWidth = 800;
         		int targetHeight = 800;
         		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
         				targetHeight,Bitmap.Config.ARGB_8888);
        
         		BitmapShader shader;
         		shader = new BitmapShader(albumCover, Shader.TileMode.CLAMP,
         				Shader.TileMode.CLAMP);
         		Paint paint = new Paint();
         		paint.setAntiAlias(true);
         		paint.setShader(shader);
        
         		Canvas canvas = new Canvas(targetBitmap);
         		Path path = new Path();
         		path.addCircle(((float) targetWidth - 1) / 2,
         				((float) targetHeight - 1) / 2,
         				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
         				Path.Direction.CCW);
        
         		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
         		paint.setStyle(Paint.Style.STROKE);
         		canvas.clipPath(path);
         		canvas.drawBitmap(albumCover, new Rect(0, 0, albumCover.getWidth(),
         				albumCover.getHeight()), new Rect(0, 0, targetWidth,
         				targetHeight), null);
        
         		BitmapDrawable d = new BitmapDrawable(albumCover);
         		
         		// Replaces the background set by UpdatetoLogo or by an earlier cover.
         		linear.setBackgroundDrawable(d);            
        
         		// After the cover is set, the album value held by LastFMCover is passed back to
         		// the service.
         		audioSignal.setAlbum(LastFMCover.album);        
         		} else {
         			UpdatetoLogo();
               
         		}
           

     }
        	
    /**
     * Copies artist and track from the service to their labels. Empty strings blank the labels.
     */
    public void updateMetadata() {
    	String artist = audioSignal.getArtist();
    	artistName.setText(artist);
    	
    	String track = audioSignal.getTrack();
    	trackName.setText(track);
    	
    }
    
    /**
     * The status is read before the service resets its metadata. It is then shown while the other
     * labels are cleared and the counter returns to 00:00.
     */
    public void resetMetadata() {
    	String status = audioSignal.getStatus();
    	audioSignal.resetMetadata();
    	artistName.setText("");
    	trackName.setText("");
    	radioCounter.setText("00:00");
    	radioStatus.setText(status);
    }
    
    protected void onDestroy(){
    	
    	super.onDestroy();   		
    		  
    	// Records that the app has run once. commit writes synchronously before the rest of
    	// teardown.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("first_time", false);
    	editor.commit();
    	
    	// The service is stopped only when nothing is playing or being prepared, so a running
    	// stream keeps playing after the screen closes.
    	if(audioSignal != null && !audioSignal.isPlaying() && !audioSignal.isPreparingStarted()) {
    		audioSignal.stopService(bindIntent);   		
    	}
    	// Unbinding always happens here. When the service was not stopped above, its earlier
    	// startService call keeps it running.
    	unbindService(radioConnection);
    	if (timer != null) timer.cancel();
    	if (adView != null){
    		adView.destroy();            
            }
  	   if (phoneMngr != null) phoneMngr.listen(phoneStateListener,  PhoneStateListener.LISTEN_NONE);               	
         // Detaches the background drawables under the album layout and empties it, so views no
         // longer reference the bitmaps there.
         unbindDrawables(findViewById(R.id.place_autocomplete_separator));
         // Only a hint, which the runtime may ignore.
         Runtime.getRuntime().gc();
         
    	    	       
    }
    
    /**
     * Walks the tree depth-first: it clears each view's background callback, recurses into the
     * children, then removes all children from each group. Any exception stops the walk and is
     * printed.
     */
    private void unbindDrawables(View view) {
 	    try {
 			if (view.getBackground() != null) {
 			      view.getBackground().setCallback(null);
 			    }
 			    if (view instanceof ViewGroup) {
 			      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
 			        unbindDrawables(((ViewGroup) view).getChildAt(i));
 			      }
 			      ((ViewGroup) view).removeAllViews();
 			    }
 			  
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 	  }
    
   
  protected void onPause() {

      super.onPause();
      // updateReceiver is created in onResume, so it is set on every pause that follows a resume.
      // headphones is always registered in onResume, so its unregister here stays paired.
      if(updateReceiver != null)
      unregisterReceiver(updateReceiver);
      unregisterReceiver(headphones);
      
}

 protected void onResume() {
     
      super.onResume();
      
      // The same instance is reused across resumes, so onPause can unregister exactly what was
      // registered.
      if(updateReceiver == null) {
      updateReceiver = new UpdateReceiver();
      }
      
      
      // Each call adds one more action to the same receiver. UpdateReceiver tells the actions apart
      // by comparing the intent action.
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_CREATED));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_DESTROYED));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_COMPLETED));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_CONNECTING));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_PREPARED));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_STOPPED));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_PLAYING));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_ERROR));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_EIGHT));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_NINE));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_BUFFERING_START));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_BUFFERING_END));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_METADATA_UPDATED));
      registerReceiver(updateReceiver, new IntentFilter(AudioSignal.MODE_ALBUM_UPDATED));
      registerReceiver(headphones, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
      
      
      
      // Resumes playback that was interrupted by a call once the call is over, and clears the flag
      // so it happens only once.
      if(audioOncall && phoneMngr.getCallState() == TelephonyManager.CALL_STATE_IDLE){
      	audioSignal.play();
      	audioOncall = false;
      }
			 		
}

 /**
  * Copies the status and station name from the service to their labels. Each setText has its own
  * try, so a failure on one label still lets the other update.
  */
 public void updateStatus() { 
    	
 	String status = audioSignal.getStatus();
 	String title = audioSignal.StationName();
 	
 	
try {
 	radioName.setText(title);
 	} catch (Exception e) {
		e.printStackTrace();
 				
 }
 	try {
 		radioStatus.setText(status);  
 		} catch (Exception e) {
		e.printStackTrace();
 				
 }  	
 					    	
 }    	
     		 	
public void btnShare(View v) {
 	         	 	
	 String appname = getResources().getString(R.string.place_autocomplete_search_hint);
 	 String radioname=information.RadioName;       
 	 String packurl= information.Goplay;
 	 
 	 Intent sharingIntent = new Intent(Intent.ACTION_SEND);
     sharingIntent.setType("text/plain");
     String shareBodyText = "I'm listening " + radioname + " on " + appname + " " +packurl;
     sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBodyText);
     startActivity(Intent.createChooser(sharingIntent,"Share via"));
	 
 }
 
 /**
  * Asks for confirmation before exiting. With a connected service, Yes removes the notification,
  * stops playback, finishes the activity and kills the process; without one, it only goes to the
  * home screen. No, or cancelling, closes the dialog and leaves audioOff set.
  */
 public void Off() {
     // Open dialog to confirm exit
	 audioOff = true;
	 AlertDialog.Builder ad = new AlertDialog.Builder(this);
	 
     ad.setTitle(information.RadioName);
     ad.setMessage(getResources().getString(R.string.create_calendar_message));
     ad.setCancelable(true);
     ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
         	
         	if (audioSignal != null) {         		
         		audioSignal.exitNotification();
         	    audioSignal.stop();
         	    audioOff = true;
         	    finish();
         	    android.os.Process.killProcess(android.os.Process.myPid());
             } else {
         		Intent setIntent = new Intent(Intent.ACTION_MAIN);
                 setIntent.addCategory(Intent.CATEGORY_HOME);
                 // NEW_TASK makes the home intent start the launcher as its own task.
                 setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 startActivity(setIntent);
         	}
              
         }
     });
     ad.setNegativeButton("No", null);
     ad.show();
 }
 
 public void rate() {					
		// Opens the configured link with whatever app handles ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(information.Goplay));
		         	    startActivity(intent);
						
    }
    	    	
 /**
  * Shares only the configured link as plain text, with a subject and a chooser title from string
  * resources. This is the menu dialog's share action.
  */
 public void share() {
        	             
                 String urlToShare = information.Goplay;
             	 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
             	 intent.setType("text/plain");
             	 intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.radiostatus_text_size));
             	 intent.putExtra(android.content.Intent.EXTRA_TEXT, urlToShare);    
             	 startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_msj)));
            }
    	 
        	
 /**
  * Maps each AudioSignal broadcast to a button state and label refresh. MODE_CONNECTING, PREPARED
  * and PLAYING show Stop. MODE_STOPPED, COMPLETED, ERROR, EIGHT, NINE and DESTROYED show Play.
  * MODE_BUFFERING_START and BUFFERING_END refresh only the status, MODE_ALBUM_UPDATED only the
  * album, and MODE_CREATED changes nothing.
  */
 private class UpdateReceiver extends BroadcastReceiver {
  
      /**
       * Compares the action with each mode in turn, and an action that matches none has no effect.
       * Every branch except MODE_CREATED relies on audioSignal being set.
       */
      public void onReceive(Context context, Intent intent) {
    	 
        	  if (intent.getAction().equals(AudioSignal.MODE_CREATED)) {           		       		  
        		
                    
                 
              } else if (intent.getAction().equals(AudioSignal.MODE_DESTROYED)) {
            	  
            	  BtnPlay.setEnabled(true);
            	  BtnStop.setEnabled(false);
            	  BtnStop.setVisibility(View.INVISIBLE);
        		  BtnPlay.setVisibility(View.VISIBLE);
            	  // The logo is set first, so updateAlbum, when enabled, can replace it with a
            	  // cover.
            	  UpdatetoLogo();            	 
            	  updateMetadata();
            	  updateStatus();
            	  if(information.EnableLastFm.equals("yes"))
        			{
        				updateAlbum();
        			}else{
        				System.out.println("LastFm is not enable");
        				}
            	            	       	  
              } else if (intent.getAction().equals(AudioSignal.MODE_COMPLETED)) {  
            	  
            	  BtnPlay.setVisibility(View.VISIBLE);
          		  BtnPlay.setEnabled(true);
          		  BtnStop.setEnabled(false);
          		  BtnStop.setVisibility(View.INVISIBLE);
        		  updateStatus();
        		  updateMetadata();
        		  if(information.EnableLastFm.equals("yes"))
    			{
    				updateAlbum();
    			}else{
    				System.out.println("LastFm is not enable");
    				}        		        		  
              
              } else if (intent.getAction().equals(AudioSignal.MODE_CONNECTING)) {           		
            		BtnPlay.setVisibility(View.INVISIBLE);
            		BtnPlay.setEnabled(false);
            		BtnStop.setEnabled(true);
            		BtnStop.setVisibility(View.VISIBLE);
            		updateStatus();
            		updateMetadata();
            		if(information.EnableLastFm.equals("yes"))
        			{
        				updateAlbum();
        			}else{
        				System.out.println("LastFm is not enable");
        				}        		
              
            		
              }  else if (intent.getAction().equals(AudioSignal.MODE_PREPARED)) {   
            	  
            		BtnPlay.setVisibility(View.INVISIBLE);
            		BtnPlay.setEnabled(false);
            		BtnStop.setEnabled(true);
            		BtnStop.setVisibility(View.VISIBLE);
            		updateStatus();
            		updateMetadata();
            		if(information.EnableLastFm.equals("yes"))
        			{
        				updateAlbum();
        			}else{
        				System.out.println("LastFm is not enable");
        				}
            		
              } else if (intent.getAction().equals(AudioSignal.MODE_STOPPED)) { 
            	  
            	  		BtnPlay.setEnabled(true);
                		BtnStop.setVisibility(View.INVISIBLE);
                		BtnStop.setEnabled(false);
                		BtnPlay.setVisibility(View.VISIBLE);
                		// Unlike the other branches, this one refreshes the album before the
                		// status and metadata.
                		if(information.EnableLastFm.equals("yes"))
            			{
            				updateAlbum();
            			}else{
            				System.out.println("LastFm is not enable");
            				}
                		updateStatus();
                		updateMetadata();
                   
              }  else if (intent.getAction().equals(AudioSignal.MODE_BUFFERING_START)) {  
            		
            	  	updateStatus();            		
            		
              }  else if (intent.getAction().equals(AudioSignal.MODE_BUFFERING_END)) {           		
            		
            		updateStatus();
              }
           
               
              else if (intent.getAction().equals(AudioSignal.MODE_PLAYING)) { 
            	  // Both branches leave the same button state. The station type changes only the
            	  // order of the visibility and enable calls.
            	  if(audioSignal.getCurrentStationType().equals(SIGNAL_AAC)) {		            		
        			
            		BtnPlay.setEnabled(false);
            		BtnPlay.setVisibility(View.INVISIBLE);
            		BtnStop.setEnabled(true);
            		BtnStop.setVisibility(View.VISIBLE);
            		updateMetadata();
            		if(information.EnableLastFm.equals("yes"))
        			{
        				updateAlbum();
        			}else{
        				System.out.println("LastFm is not enable");
        				}
            		
        		} else {
        			BtnPlay.setEnabled(false);
            		BtnStop.setEnabled(true);
            		BtnStop.setVisibility(View.VISIBLE);
            		BtnPlay.setVisibility(View.INVISIBLE);
            		updateMetadata();
            		if(information.EnableLastFm.equals("yes"))
        			{
        				updateAlbum();
        			}else{
        				System.out.println("LastFm is not enable");
        				}
        			
        		}
            	  
        		// The status is refreshed after either branch.
        		updateStatus();
              } else if (intent.getAction().equals(AudioSignal.MODE_ERROR)) { 
            	  
            	  	 BtnPlay.setEnabled(true);
            	  	 BtnPlay.setVisibility(View.VISIBLE);
             		 BtnStop.setEnabled(false);
             		 BtnStop.setVisibility(View.INVISIBLE);
             		 updateStatus();
             		 updateMetadata();
             		if(information.EnableLastFm.equals("yes"))
         			{
         				updateAlbum();
         			}else{
         				System.out.println("LastFm is not enable");
         				}        		
              
              } else if (intent.getAction().equals(AudioSignal.MODE_EIGHT)) {
            	  
            	  	 BtnPlay.setEnabled(true);
                 	 BtnStop.setVisibility(View.INVISIBLE);
              		 BtnStop.setEnabled(false);
              		 BtnPlay.setVisibility(View.VISIBLE);
              		 updateStatus();
              		 updateMetadata();
              		if(information.EnableLastFm.equals("yes"))
          			{
          				updateAlbum();
          			}else{
          				System.out.println("LastFm is not enable");
          				}            
                                    
            	  
              } else if (intent.getAction().equals(AudioSignal.MODE_NINE)) {
            	  
            	  	 BtnPlay.setEnabled(true);
              		 BtnStop.setVisibility(View.INVISIBLE);
              		 BtnStop.setEnabled(false);
              		 BtnPlay.setVisibility(View.VISIBLE);
              		 // This branch updates status and metadata but not the album, even when LastFm
              		 // is enabled.
              		 updateStatus();
              		 updateMetadata();
                     
                 
              } else if (intent.getAction().equals(AudioSignal.MODE_METADATA_UPDATED)) {
            	  
            	  		updateMetadata();
                      updateStatus();
                      // Every metadata change puts the logo back over any cover. A later
                      // MODE_ALBUM_UPDATED broadcast can set the cover again.
                      UpdatetoLogo();
                      
              }            
            	             
              
              else if (intent.getAction().equals(AudioSignal.MODE_ALBUM_UPDATED)) {
            	  
            	  // Covers are refreshed only when LastFm is enabled in the static configuration;
            	  // otherwise a message is printed.
            	  if(information.EnableLastFm.equals("yes"))
    			{
    				updateAlbum();
    			}else{
    				System.out.println("LastFm is not enable");
    				}  
                  
              }
              
              
              
      }
 }
 
 /**
  * Each of these three handlers opens one activity, started from the application context.
  */
 public void btnTwitter(View v) {		
		Intent twitter = new Intent(getApplicationContext(), TwActivity.class);
	    startActivity(twitter);
		
     }
 
 public void btnAbout(View v) {		
		Intent about = new Intent(getApplicationContext(), AboutActivity.class);
	    startActivity(about);
 }
 
 public void btnFacebook(View v) {		
		Intent facebook = new Intent(getApplicationContext(), FbActivity.class);
	    startActivity(facebook);
 }
}
