/*
 * Floating overlay with screen brightness and night mode controls, which adds itself to the
 * activity's window manager as soon as it is inflated. onFinishInflate inflates the brightness
 * panel and wires its buttons; onInit then snapshots the current brightness and night mode
 * settings and syncs the checkbox, slider and switch image to them. Changes go to BrowserSettings
 * at once; OK only hides the overlay, while Cancel hides it and restores the snapshot. Brightness
 * is a fraction of 1 in the settings and 0 to 100 on the slider, with -1 meaning automatic.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.util.SystemSettingsUtil;

public class MenuOperation extends FrameLayout{
	/**
	 * Snapshot taken by onInit and restored by the Cancel button.
	 */
	private boolean          curNightMode;
	/**
	 * True while onInit sets the slider itself, so onProgressChanged does not write that value
	 * back as a user choice.
	 */
	private boolean          mSettingProgress;
	private float            curBrightness;
	/**
	 * The constructors cast the context, so this view must be created with an Activity.
	 */
	private Activity         mContext;
	
	public MenuOperation(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = (Activity)context;
	}
	
	public MenuOperation(Context context){
		super(context);
		mContext = (Activity)context;
	}
	
	/**
	 * Must be called after inflation, since it looks up the panel views added by onFinishInflate.
	 */
	public void onInit(){
		curBrightness = BrowserSettings.getInstance().getScreenBrightness();
		curNightMode = BrowserSettings.getInstance().getIsInNightMode();
		WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
		float bright = lp.screenBrightness;  
		final SeekBar seekBar = (SeekBar)findViewById(android.R.id.progress);
		CheckBox autoBrightnessCB = (CheckBox)findViewById(R.id.auto_brightness);
		// -1 stands for automatic brightness: the slider is parked at the midpoint and disabled.
		if(BrowserSettings.getInstance().getScreenBrightness() == -1){
			autoBrightnessCB.setChecked(true);
            mSettingProgress = true;
            seekBar.setProgress(50);     // Half the range, as if .5
            mSettingProgress = false;
            seekBar.setEnabled(false);
		}
		else{
			autoBrightnessCB.setChecked(false);
			seekBar.setEnabled(true);
			// The slider follows the window's current brightness rather than the stored setting;
			// for example 0.37 becomes progress 37.
			seekBar.setProgress((int)(bright * 100));
		}
		autoBrightnessCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
                    // Use a -1 value to tell the rest of the system we have
                    // selected auto-brightness and don't want to use a fixed
                    // value.
                    seekBar.setEnabled(false);
                    BrowserSettings.getInstance().setScreenBrightness(-1);
                } else {
                    // Use the current slider value and set it as the screen
                    // brightness
                    int value = seekBar.getProgress();
                    seekBar.setEnabled(true);
                    BrowserSettings.getInstance().setScreenBrightness((float)value/100);
                }
                SystemSettingsUtil.applyDayOrNightModeSetting(mContext);
			}
		});	

		ImageView switchImage = (ImageView)findViewById(R.id.night_mode_switch);
		if(curNightMode)
		{
			switchImage.setImageResource(R.drawable.reader_switch_on);
		}
		else
		{
			switchImage.setImageResource(R.drawable.reader_switch_off);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		FrameLayout layout = (FrameLayout)findViewById(R.id.operation_layout);
		LayoutInflater.from(mContext).inflate(R.layout.brightness, layout, true);
		// An empty listener makes the full-screen overlay clickable, so touches on its background
		// are consumed instead of reaching the views underneath.
		this.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
		
		});
		TextView ok = (TextView)findViewById(R.id.MenuOperationOk);
		ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MenuOperation.this.setVisibility(View.GONE);
			}
			
		});
		TextView cancel = (TextView)findViewById(R.id.MenuOperationCancel);
		cancel.setOnClickListener(new View.OnClickListener(){
		
			@Override
			public void onClick(View v) {
				MenuOperation.this.setVisibility(View.GONE);
				//重新取得原来的状态，显示浮动层前
				BrowserSettings.getInstance().setScreenBrightness(curBrightness);
				BrowserSettings.getInstance().setIsInNightMode(curNightMode);
				SystemSettingsUtil.applyDayOrNightModeSetting(mContext);
			}});
		setBrightnessOperation(layout);
		WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		// Full screen, translucent and not focusable, so the overlay draws over the activity
		// without taking key focus.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION, 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, PixelFormat.TRANSLUCENT);
		wm.addView(this, params);
	}

    private void setBrightnessOperation(FrameLayout layout){
    	final SeekBar seekBar = (SeekBar)layout.findViewById(android.R.id.progress);
		final ImageView switchImage = (ImageView)layout.findViewById(R.id.night_mode_switch);
		switchImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                ImageView img = (ImageView)v;
		    	boolean isNight = BrowserSettings.getInstance().getIsInNightMode();
		    	if(isNight){
		    		BrowserSettings.getInstance().setIsInNightMode(false);
		    		img.setImageResource(R.drawable.reader_switch_off);
		    	}
		    	else{
		    		BrowserSettings.getInstance().setIsInNightMode(true);
		    		img.setImageResource(R.drawable.reader_switch_on);
		    	}
			}
		});
    	 seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){  
    		 public void onStopTrackingTouch(SeekBar seekBar) {  
    		 }  
    		 public void onStartTrackingTouch(SeekBar seekBar) {  
    		 }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(mSettingProgress){
					return;
				}
				// Progress is clamped to at least 1, so dragging to 0 stores 0.01 rather than 0 or
				// the automatic marker.
				progress = progress <= 1 ? 1 : progress;
				float bri = (float)progress / 100;
				BrowserSettings.getInstance().setScreenBrightness(bri);
				SystemSettingsUtil.applyDayOrNightModeSetting(mContext);				
			}  
    	 });
		ImageView textSizeSub = (ImageView)layout.findViewById(R.id.brightness_sub);
		textSizeSub.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				float txtSize;
				// Steps one slider unit down from the stored brightness, clamped at 1; setting the
				// progress runs onProgressChanged, which stores it. Example: 0.20 becomes 19 and
				// is stored as 0.19.
				txtSize = (BrowserSettings.getInstance().getScreenBrightness())*100;
				txtSize --;
				if(txtSize < 1)
				{
					txtSize = 1;
				}
				seekBar.setProgress((int)txtSize);
			}
		});
		ImageView textSizePlus = (ImageView)layout.findViewById(R.id.brightness_plus);
		textSizePlus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				float txtSize;
				txtSize = (BrowserSettings.getInstance().getScreenBrightness())*100;
				// A negative value means automatic brightness, which the plus button leaves alone.
				if(txtSize < 0)
				{
					return;
				}
				txtSize ++;
				if(txtSize > 100)
				{
					txtSize = 100;
				}
				seekBar.setProgress((int)txtSize);
			}
		}); 
    }

}
