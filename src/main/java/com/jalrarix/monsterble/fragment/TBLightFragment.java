/*
 * Shows the lighting and master-volume controls for the connected speaker and turns each touch
 * into a seven-byte light frame (white, red, green, blue, timer, mode, level) sent through the
 * MonsterBleManager singleton, or into group calls on MeshManager in mesh mode. Device-type checks
 * on that singleton pick the layout, hide rows, and decide whether frames go unaddressed or
 * addressed to getCurrentDevice. The other direction runs through stored settings read in
 * onSupportVisible and light_set notifications. Flame types show them with showLightState; every
 * other type uses updateLightState. The fields timerTag, colorMode and switchChecked are shared by
 * the readers and the senders. onCreate must run before onCreateView, because the overridden
 * getContext returns the context that onCreate stores.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.util.common.Logger;
import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventItemControlled;
import com.jalrarix.monsterble.view.ColorModePickerView;
import com.jalrarix.monsterble.view.ColorPickerView;
import com.jalrarix.monsterble.view.PowerSwitchView;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TBLightFragment extends SupportFragment {

	/**
	 * Set in onCreate from the host activity. The overridden getContext returns this field, so it
	 * is null until onCreate has run.
	 */
	private Context context;
	private View rootView;
	private ImageView brightnessSubView;
	private ImageView brightnessAddView;
	private TextView lightTimerText;
	private TextView cycleColorText;
	private SwitchCompat cycleColorSwitch;
    private PowerSwitchView powerSwitch;
    private MultiSlider brightnessSlider;
    private ColorPickerView colorPicker;
    private ColorModePickerView colorModePicker;

	private View timerViewSuperView;
	private View cycleColorSuperView;
	private View lightTimerLabelView;
	private View testColorView;
	private View timerView2HourView;
	private View timerView4HourView;
	private View timerView6HourView;
	private View timerView8HourView;

    /**
     * Runs the delayed re-apply of stored light settings (message code 10) on the main looper
     * after the fragment becomes visible.
     */
    private FragmentHandler timerHandler;

	/**
	 * Keyed by each timer view's content description. Those keys are the strings that timerTag
	 * holds and that get decoded into the frame's timer byte. If two views share a description,
	 * only the later one stays in the map.
	 */
	private Map<String, View> timerViews = new HashMap<>();

	/**
	 * Static, so every instance shares it. It picks the layout, and for isRR270, isPAX600 and
	 * isRR360 devices it also switches sending to addressed frames for getCurrentDevice.
	 */
	public static boolean useAltLightMode;

	/**
	 * Decimal string of the selected timer, "0" until one is chosen. Integer.decode turns it into
	 * the timer byte in the senders, so it must stay a number string.
	 */
	private String timerTag = "0";
	private MonsterBleManager protocol = MonsterBleManager.getInstance();
    private TextView masterVolumeText;
    private ImageView volumeSubView;
    private ImageView volumeAddView;
    private MultiSlider volumeSlider;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Flame types always get the mode layout. useAltLightMode only chooses between the other
		// two layouts.
		int viewID;
		if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()){
			viewID = R.layout.fragment_mode_tb_lighting;
		}else if (useAltLightMode) {
			viewID = R.layout.fragment_tb_lighting;
		} else {
			viewID = R.layout.fragment_tb_lightingvol270;
		}

		rootView = inflater.inflate(viewID, null);

		// These types use the brightness slider as their on/off level (see powerSwitchListener),
		// so the row stays in the layout but is hidden.
		if(protocol.isRR270() || protocol.isPAX600() || protocol.isRR360() || protocol.isRRxChange() || protocol.isRR4()){
			LinearLayout layoutBrightness = (LinearLayout)rootView.findViewById(R.id.layoutBrightness);
			layoutBrightness.setVisibility(View.INVISIBLE);
		}

        //最高总音量
        masterVolumeText = (TextView) rootView.findViewById(R.id.txtMasterVolume270);
        // Uses the context field, which depends on onCreate having run first.
        TypeFaceUtil.applyTypeface(context, masterVolumeText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
        volumeSubView = (ImageView) rootView.findViewById(R.id.volumeSub270);
        volumeSubView.setOnClickListener(volumeClickListener);
        volumeAddView = (ImageView) rootView.findViewById(R.id.volumeAdd270);
        volumeAddView.setOnClickListener(volumeClickListener);
        volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider270);
        // A drag posts EventItemControlled when it starts but sends the volume only on release, so
        // one drag sends one command.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStartTrackingTouch value = "+value);
                EventBus.getDefault().post(new EventItemControlled());
            }

            @Override
            public void onStopTrackingTouch(MultiSlider slider, MultiSlider.Thumb thumb, int value) {
                Logger.log("all volume onStopTrackingTouch value = "+value);
                protocol.setAllVolume((byte) value);
            }
        });

		timerViewSuperView = rootView.findViewById(R.id.timerViewSupperView);
		lightTimerLabelView = rootView.findViewById(R.id.txtLightTimerSupperView);
		cycleColorSuperView = rootView.findViewById(R.id.txtCycleColorSupperView);

        testColorView = rootView.findViewById(R.id.testColor);
		// The preview view re-applies the wheel's current colour when tapped. It is hidden
		// straight after, yet onColorChanged still paints it.
		testColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				colorPicker.setPointColor(colorPicker.getPointColor());
			}
		});
		testColorView.setVisibility(View.GONE);

        powerSwitch = (PowerSwitchView)rootView.findViewById(R.id.powerSwitchView);
        powerSwitch.setOnPowerSwitchChangedListener(powerSwitchListener);

        colorPicker = (ColorPickerView)rootView.findViewById(R.id.colorPickerView);
        colorPicker.setOnColorChangedListener(colorPickerListener);

        colorModePicker = (ColorModePickerView)rootView.findViewById(R.id.colorModePickerView);
        colorModePicker.setOnColorModeChangedListener(colorModeListener);

		brightnessSlider = (MultiSlider)rootView.findViewById(R.id.multiSlider);
        brightnessSlider.setOnTrackingChangeListener(brightnessSliderListener);

		brightnessSubView = (ImageView)rootView.findViewById(R.id.imgBrightnessSub);
		brightnessAddView = (ImageView)rootView.findViewById(R.id.imgBrightnessAdd);

		timerView2HourView = rootView.findViewById(R.id.timerView2HourSupperView);
		timerView4HourView = rootView.findViewById(R.id.timerView4HourSupperView);
		timerView6HourView = rootView.findViewById(R.id.timerView6HourSupperView);
		timerView8HourView = rootView.findViewById(R.id.timerView8HourSupperView);

		applyChildTypeface(timerView2HourView);
		applyChildTypeface(timerView4HourView);
		applyChildTypeface(timerView6HourView);
		applyChildTypeface(timerView8HourView);

		// The content descriptions become map keys. brightnessClickListener reads the same
		// description back from the tapped view to find its tag.
		timerViews.put(timerView2HourView.getContentDescription().toString(), timerView2HourView);
		timerViews.put(timerView4HourView.getContentDescription().toString(), timerView4HourView);
		timerViews.put(timerView6HourView.getContentDescription().toString(), timerView6HourView);
		timerViews.put(timerView8HourView.getContentDescription().toString(), timerView8HourView);

		brightnessSubView.setOnClickListener(brightnessClickListener);
		brightnessAddView.setOnClickListener(brightnessClickListener);
		
		// All four timer views share the brightness listener, which tells them apart from the +/-
		// buttons by object identity.
		timerView2HourView.setOnClickListener(brightnessClickListener);
		timerView4HourView.setOnClickListener(brightnessClickListener);
		timerView6HourView.setOnClickListener(brightnessClickListener);
		timerView8HourView.setOnClickListener(brightnessClickListener);

		cycleColorSwitch = (SwitchCompat) rootView.findViewById(R.id.switchCycleColor);
		cycleColorSwitch.setOnCheckedChangeListener(cycleColorListener);
		
		lightTimerText = (TextView) rootView.findViewById(R.id.txtLightTimer);
		TypeFaceUtil.applyTypeface(getContext(), lightTimerText, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

		cycleColorText = (TextView) rootView.findViewById(R.id.txtCycleColor);
		TypeFaceUtil.applyTypeface(getContext(), cycleColorText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

		// For these types the timer row and its label are hidden and the cycle-colour row is
		// pinned to the bottom of its RelativeLayout parent.
		if(protocol.isRR4() || protocol.isRr4Anz() || protocol.isRRx() || protocol.isRRxChange() || protocol.isRR270() || protocol.isPAX600() || protocol.isRR360() || protocol.isPA() || protocol.isRetroAndDecora() || protocol.isLiuRetro()){
			if(protocol.isRR4() || protocol.isRr4Anz()){
				cycleColorSuperView.setBackgroundColor(getResources().getColor(R.color.dimgray));
			}

			timerViewSuperView.setVisibility(View.INVISIBLE);
			lightTimerLabelView.setVisibility(View.INVISIBLE);

			// The cast needs the row's parent to be a RelativeLayout. The rule is added to the
			// existing params before the view is first laid out.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)cycleColorSuperView.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if(protocol.isRRx() || protocol.isRRxChange() || protocol.isRR270() || protocol.isPAX600() || protocol.isRR360()){
				colorPicker.setVisibility(View.INVISIBLE);
				cycleColorSuperView.setVisibility(View.INVISIBLE);
			}

			// Together with the previous check, this hides the wheel and cycle row for isRRx,
			// isRRxChange, isRR270, isPAX600, isRR360 and isRR4. isRr4Anz, isPA and the retro
			// types keep them unless one of those flags also holds.
			if(protocol.isRR270() || protocol.isPAX600() || protocol.isRR360() || protocol.isRRxChange() || protocol.isRR4()){
                colorPicker.setVisibility(View.INVISIBLE);
                cycleColorSuperView.setVisibility(View.INVISIBLE);
            }
		}
		return rootView;
	}

	/**
	 * Recolours only the direct TextView children of a view group. Nested text, a null view or a
	 * plain view are left alone.
	 */
	void setChildTextColor(View view, int colorMode) {
		if (view == null)
			return;

		if (!(view instanceof ViewGroup))
			return;

		ViewGroup viewGroup = (ViewGroup) view;
		int count = viewGroup.getChildCount();

		for (int i = 0; i < count; i++) {

			View child = viewGroup.getChildAt(i);

			if (child instanceof TextView) {
				TextView textView = (TextView) child;

				textView.setTextColor(colorMode);
			}
		}
	}

	/**
	 * Loads a flame-type light state into the controls without sending anything. The high bit of t
	 * carries the cycle-colour flag and the low seven bits the timer. A byte tint of 0x84 passed
	 * in directly arrives as -124: -124 & 0x80 is 0x80, so switchChecked becomes true, and -124 &
	 * 0x7f is 4.
	 */
	private void showLightState(int w, int r, int g, int b, int t, int m, int l, boolean alwaysShow) {

		Logger.log("w = " + w + ", r = " + r + ", g = " + g + ", b = " + b
				+ ", t = " + t + ", m = " + m + ", l = " + l);

        if ((t & 0x80) == 0x80) {
			switchChecked = true;
			t = t & 0x7f;
		} else {
			switchChecked = false;
		}
		// Only 2, 4, 6 and 8 are accepted as timers; anything else, such as 5, is shown as 2.
		if (t != 2 && t != 4 && t != 6 && t != 8) {
			t = 2;
		}

		// All zeros except the timer means the light is off. switchChecked has already been
		// updated before this early return.
		if (w == 0 && r == 0 && g == 0 && b == 0 && l == 0 && m == 0) {
			setModeControlsEnabled(false);
			return;
		}

		setModeControlsEnabled(true);

		// Passing false only highlights the matching timer view, with no command sent.
		highlightTimerView(Integer.toString(t), false);

        // The listener is detached while the state is set, so this programmatic change does not
        // fire cycleColorListener and send a frame back.
        cycleColorSwitch.setOnCheckedChangeListener(null);
		cycleColorSwitch.setChecked(switchChecked);
        cycleColorSwitch.setOnCheckedChangeListener(cycleColorListener);

        // Whatever the picker resolves for m becomes the colorMode that sendModeCommand sends
        // later.
        colorMode = colorModePicker.resolveColorMode(m);
        // Out-of-range levels fall back to 50. For example, a masked level of 200 becomes 50, and
        // a sign-extended byte level below 0 does too.
        if(l < 0 || l > 100){
            l = 50;
        }
        brightnessSlider.setProgress(l);
	}

	/**
	 * Re-sends stored light settings for non-flame types through applyStoredStatus. It starts from
	 * the previous settings and switches to the current ones only when a timer is given and
	 * alwaysSend is true. A digits-only timer string overwrites the tint field of the chosen
	 * settings object.
	 */
	private void sendStoredStatus(String timer, boolean alwaysSend){
		if(MonsterBleManager.getInstance().isGloAndSolaraFlame() || protocol.isTorchFlame())
			return;

		// Retro types, and the alt-mode isRR270/isPAX600/isRR360 types, take the device from
		// getCurrentDevice; all others use getConnectedDevice. The same rule appears in every
		// reader and sender here.
		BleDevice device = (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270() ) || ( useAltLightMode && MonsterBleManager.getInstance().isPAX600() )|| ( useAltLightMode && MonsterBleManager.getInstance().isRR360() )? protocol.getCurrentDevice() : protocol.getConnectedDevice());
		if (device == null)
			return;

		MonsterStoredDataStatus ds = device.getStoredDataStatus();

		MonsterStoredDataStatus.LightSettings lightInfo = ds.getPreviousLightSettings();
		if(timer != null){
			if(alwaysSend){
				lightInfo = ds.getLightSettings();
			}
			if(TextUtils.isDigitsOnly(timer)){
				lightInfo.tint = Integer.decode(timer).byteValue();
			}
		}
		// Settings that report off are sent with mode 1 instead.
		if(lightInfo.isOff()){
			lightInfo.mode = 1;
		}
		applyStoredStatus(lightInfo);
	}

	/**
	 * Created with the no-argument Handler constructor, so it uses the looper of the thread that
	 * builds the fragment. Message 11 re-reads the stored volume level 2300 ms after the fragment
	 * becomes visible.
	 */
	private Handler statusHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 11:{
					BleDevice device = protocol.getConnectedDevice();
					if(device != null){
						volumeSlider.setProgress(device.getStoredDataStatus().getVolumeLevel());
					}
					break;
				}
			}
		}
	};


	/**
	 * Shows a non-flame light state. It handles both incoming light_set frames (force false) and
	 * the delayed re-apply of stored settings (force true). Channels arrive as percentages from 0
	 * to 100, with 255 meaning "leave the control as it is".
	 */
	private void updateLightState(int w, int r, int g, int b, int t, int m,
								  int l, boolean force) {
		if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame())
			return;

		Logger.log("w = " + w + ", r = " + r + ", g = " + g + ", b = " + b
				+ ", t = " + t + ", m = " + m + ", l = " + l);

		// All colour and level zero counts as off unless the mode is 1. The timer is still
		// remembered, except for 0 and 255, so a later power-on can reuse it.
		if (w == 0 && r == 0 && g == 0 && b == 0 && l == 0 && m != 1) {
			setControlsEnabled(false);
			if(t != 0 && t != 255) {
				timerTag = Integer.toString(t);
			}
			return;
		}

		setControlsEnabled(true);

		boolean isMusicColor = false;
        // Modes 1 to 8 stand for preset colours and override the matching channels with 100. For
        // example, m = 5 sets red and blue to 100 and keeps the incoming green. Mode 1 is the
        // music/cycle mode, and mode 9 carries a direct colour.
        switch (m){
            case 1: {
                l = 100;
                r = 100;
                isMusicColor = true;
                break;
            }
            case 2:{
                r = 100;
                break;
            }
            case 3:{
                b = 100;
                break;
            }
            case 4:{
                g = 100;
                break;
            }
            case 5:{
                r = 100;
                b = 100;
                break;
            }
            case 6:{
                r = 100;
                g = 100;
                break;
            }
            case 7:{
                g = 100;
                b = 100;
                break;
            }
            case 8:{
                r = 100;
                g = 100;
                b = 100;
                break;
            }
            case 9:{
                // In mode 9 a non-zero white is shown on the wheel as full white (100, 100, 100).
                if(w != 0 && w != -1) {
                    r = 100;
                    g = 100;
                    b = 100;
                }
                break;
            }
            default:{
                break;
            }
        }

		// Timer 0 and 255 select no timer view. selectTimerView gets false, so it only highlights.
		if(t != 255 && t != 0) {
			selectTimerView(Integer.toString(t), false);
		}

        cycleColorSwitch.setOnCheckedChangeListener(null);
		Logger.log("I am there = isMusicColor = "+isMusicColor);
        cycleColorSwitch.setChecked(isMusicColor);
        cycleColorSwitch.setOnCheckedChangeListener(cycleColorListener);

        // In music mode the wheel dot is hidden and the brightness slider drops to its minimum.
        colorPicker.setShowDot(!isMusicColor);

        if(isMusicColor){
            brightnessSlider.setProgress(brightnessSlider.getMin());
        }else {
            if(l != 255) {
                brightnessSlider.setProgress(l);
            }
            // A non-forced mode-9 frame leaves the wheel where it is. Forced ones, or preset
            // modes, move the dot. Percentages are scaled to 0..255: r = 100, g = 50, b = 0 gives
            // Color.rgb(255, 127, 0).
            if(m != 9 || force) {
                if (r != 255 && g != 255 && b != 255) {
                    colorPicker.setPointColor(Color.rgb(r * 255 / 100, g * 255 / 100, b * 255 / 100));
                }
            }
        }
	}

	/**
	 * Sends one stored light setting, with each byte masked to 0..255 first.
	 */
	public void applyStoredStatus(MonsterStoredDataStatus.LightSettings
										  lightInfo){
		int w = lightInfo.white & 0xff;
		int r = lightInfo.red & 0xff;
		int g = lightInfo.green & 0xff;
		int b = lightInfo.blue & 0xff;
		int t = lightInfo.tint & 0xff;
		int m = lightInfo.mode & 0xff;
		int l = lightInfo.level & 0xff;

		// Flame types keep the cycle bit and fill a zero timer with 2, so 0x80 becomes 0x82. Other
		// types turn only a plain 0 into 2.
		if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()) {
			if ((t & 0x7f) == 0) {
				t = t | 2;
			}
		}else{
			if (t == 0) {
				t = 2;
			}
		}

        // In mesh mode the frame becomes group calls: music for mode 1, white when w is non-zero,
        // otherwise RGB, and then the timer.
        if (protocol.isMeshMode()) {
            MeshManager controller = (MeshManager)protocol.getController();
            if(m == 1){
                controller.controlWithMusic();
            }else if (w != 0) {
                controller.controlGroupWhiteLight((byte) w, (byte)l);
            } else {
                controller.controlGroupRgbLight((byte) r, (byte) g,
                        (byte) b, (byte)l);
            }
            controller.controlGroupTimer((byte) t);
        }else if(!MonsterBleManager.getInstance().isRetroAndDecora() && !MonsterBleManager.getInstance().isLiuRetro() && !( useAltLightMode && MonsterBleManager.getInstance().isRR270() ) && !( useAltLightMode && MonsterBleManager.getInstance().isPAX600() ) && !( useAltLightMode && MonsterBleManager.getInstance().isRR360() )){
            MonsterBleManager.getInstance()
                    .sendLightFrame((byte) w, (byte) r, (byte) g, (byte) b,
                            (byte) t, (byte) m, (byte) l);
        }else {
            BleDevice device = protocol.getCurrentDevice();
            String address = device != null ? device.getAddress() : "";
            MonsterBleManager.getInstance()
                    .sendLightFrame(address,(byte) w, (byte) r, (byte) g, (byte) b,
                            (byte) t, (byte) m, (byte) l);
        }
    }

	/**
	 * Flame-type timer selection. It turns the chosen view green and every other timer view white.
	 * It updates timerTag and, if asked, sends a mode frame only when the tag changed or the power
	 * is off. An unknown tag changes nothing.
	 */
	private void highlightTimerView(String timerTag, boolean sendCommand) {
		if (timerTag == null)
			Logger.log("setTimerViewTextColorModeWithTimerTag, tag is null");

		View v = timerViews.get(timerTag);

		if (v == null) {
			Logger.log("setTimerViewTextColorModeWithTimerTag, v is null, tag = "+timerTag);
			return;
		}

		if (this.timerTag == null)
			this.timerTag = "0";

		Logger.log("setTimerViewTextColorModeWithTimerTag, tag = "+timerTag);

		clearTimerHighlights();

		setChildTextColor(v, Color.GREEN);

        if (!this.timerTag.equals(timerTag) || !powerSwitch.isOn()) {

            this.timerTag = timerTag;

            if (sendCommand) {
                sendModeCommand(true);
            }
        }
	}

	/**
	 * Non-flame counterpart of highlightTimerView. Its send goes through the stored settings
	 * instead of a mode frame.
	 */
	private void selectTimerView(String timerTag, boolean sendCommand) {
		if (timerTag == null)
			Logger.log("setTimerViewTextColorWithTimerTag, tag is null");

		View v = timerViews.get(timerTag);
		if (v == null) {
			Logger.log("setTimerViewTextColorWithTimerTag, v is null, tag = "+timerTag);
			return;
		}

		if (this.timerTag == null)
			this.timerTag = "0";

		Logger.log("setTimerViewTextColorWithTimerTag, tag = "+timerTag);

		clearTimerHighlights();

		setChildTextColor(v, Color.GREEN);

        if (!this.timerTag.equals(timerTag) || !powerSwitch.isOn()) {

            this.timerTag = timerTag;

            if (sendCommand) {
                // Mesh mode with the power on sends just the group timer and skips the full
                // re-send. With the power off, mesh mode falls through to sendStoredStatus, whose
                // applyStoredStatus takes the mesh branch.
                if(protocol.isMeshMode()) {
                    MeshManager controller = (MeshManager)protocol.getController();
                    if (powerSwitch.isOn()) {
                        controller.controlGroupTimer(Integer.decode(timerTag).byteValue());
                        return;
                    }
                }
				// The power state picks the source: current settings when on, previous settings
				// when off.
				sendStoredStatus(timerTag, powerSwitch.isOn());
			}
        }
	}

	/**
	 * The +/- icons jump straight to the slider's max or min instead of stepping. Any other view
	 * keeps the current value.
	 */
	private View.OnClickListener volumeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.anim_view_click));
			int volume = volumeSlider.getProgress();
			if (v == volumeAddView) {
                volume = volumeSlider.getMax();
            }else if (v == volumeSubView){
                volume = volumeSlider.getMin();
            } else {
				Logger.log("ezplay view = "+v);
			}
            protocol.setAllVolume((byte)volume);
            volumeSlider.setProgress(volume);
            EventBus.getDefault().post(new EventItemControlled());
		}
	};

	/**
	 * Receives notifications from the manager. Only light_set with exactly seven bytes is shown,
	 * in the order w, r, g, b, t, m, l.
	 */
	private DataReceiveListener protocolListener = new DataReceiveListener() {
		@Override
		public void onDataReceived(String address, MonsterGattServiceAttr attr, byte[] data, int eventId, MonsterDataActionType actionType) {

			if (attr == null)
				return;

			BleDevice device = ((MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270() ) || ( useAltLightMode && MonsterBleManager.getInstance().isPAX600() ) || ( useAltLightMode && MonsterBleManager.getInstance().isRR360() ))? protocol.getCurrentDevice() : protocol.getConnectedDevice());

			// Events from other addresses are dropped, except when eventId is 0xeeff. With no
			// device, only that event id gets through.
			if (eventId != 0xeeff && (device == null || device.getAddress().equals(address) == false))
				return;

			if (attr == MonsterGattServiceAttr.light_set) {
				if (data != null && data.length == 7) {
					int w = data[0] & 0xff;
					int r = data[1] & 0xff;
					int g = data[2] & 0xff;
					int b = data[3] & 0xff;
					int t = data[4] & 0xff;
					int m = data[5] & 0xff;
					int l = data[6] & 0xff;

					// Flame types get the raw timer byte with its cycle bit; other types go
					// through updateLightState without force.
					if(MonsterBleManager.getInstance().isGloAndSolaraFlame() || MonsterBleManager.getInstance().isTorchFlame()) {
						showLightState(w, r, g, b, t, m, l, false);
					}else {
						updateLightState(w, r, g, b, t, m, l, false);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = _mActivity;
    	// Created here so onSupportVisible can post to it.
    	timerHandler = new FragmentHandler(this);
	}

	/**
	 * Each time the fragment becomes visible, it hooks the listeners up again, pushes the stored
	 * light settings back to the device, and refreshes the controls.
	 */
	@Override
	public void onSupportVisible() {
		super.onSupportVisible();

		// The guard allows repeated visibility changes without registering twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		protocol.addDataListener(protocolListener);
		BleDevice device = (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270() ) || ( useAltLightMode && MonsterBleManager.getInstance().isPAX600() ) || ( useAltLightMode && MonsterBleManager.getInstance().isRR360() )? protocol.getCurrentDevice() : protocol.getConnectedDevice());
		if (device != null) {
			MonsterStoredDataStatus.LightSettings lightInfo = device.getStoredDataStatus().getLightSettings();

			Logger.log("lightInfo.enabled = " + lightInfo.enabled);

			if (lightInfo.enabled) {
				Logger.log("lightInfo = " + lightInfo);

				if (MonsterBleManager.getInstance().isGloAndSolaraFlame() || MonsterBleManager.getInstance().isTorchFlame()) {
					// Flame settings are normalised in place before showing and resending. The
					// fields are bytes, so a level of 200 is read as -56 and reset to 50. A mode
					// outside 1..4 becomes 3. A timer whose low bits are not 2, 4, 6 or 8 becomes
					// 2 with the cycle bit kept, so 0x85 becomes 0x82.
					if (lightInfo.white == 0 && lightInfo.red == 0 && lightInfo.green == 0 && lightInfo.blue == 0 && lightInfo.level == 0 && lightInfo.mode == 0) {
						if (lightInfo.tint == 0) {
							lightInfo.tint = 2;
						}
					} else {

						int pp = lightInfo.tint & 0x7f;
						if (pp != 2 && pp != 4 && pp != 6 && pp != 8) {
							lightInfo.tint = (byte) ((lightInfo.tint & 0x80) | 2);
						}

						if (lightInfo.mode < 1 || lightInfo.mode > 4) {
							lightInfo.mode = 3;
						}

						if (lightInfo.level < 0 || lightInfo.level > 100) {
							lightInfo.level = 50;
						}
					}
					showLightState(lightInfo.white, lightInfo.red, lightInfo.green, lightInfo.blue, lightInfo.tint, lightInfo.mode, lightInfo.level, true);

					// Resends the state just loaded into the controls as a mode frame.
					sendModeCommand(true);
				} else {

					if (lightInfo.tint == 0) {
						lightInfo.tint = 2;
					}

					// Non-flame types resend the stored setting as it is, apart from the default
					// timer.
					applyStoredStatus(lightInfo);
				}

				// The controls are filled again 100 ms later from the same settings object, with
				// force set for non-flame types.
				Message message = timerHandler.obtainMessage(10, lightInfo);
				timerHandler.sendMessageDelayed(message, 100);
			}
            // Runs for any known device, even when light is disabled. Message 11 repeats this read
            // after 2300 ms.
            volumeSlider.setProgress(device.getStoredDataStatus().getVolumeLevel());
            statusHandler.sendEmptyMessageDelayed(11, 2300);
		}

		// Mesh timer 1 stays enabled only while this screen is visible; onSupportInvisible turns
		// it off.
		if (protocol.isMeshMode()) {
			((MeshManager)protocol.getController()).setTimer1Enabled(true);
		}

		Logger.log(" tblight == onSupportVisible");
	}

    /**
     * Static, holding the fragment through a weak reference, so a pending delayed message does not
     * keep the fragment reachable.
     */
    private static class FragmentHandler extends Handler {

        private final WeakReference<TBLightFragment> fragmentRef;

        private FragmentHandler(TBLightFragment fragment){
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
			TBLightFragment fragment = fragmentRef.get();
			if(fragment == null){
				return;
			}
			switch (msg.what){
				case 10:{
					Object lightInfo = msg.obj;
					if(lightInfo instanceof MonsterStoredDataStatus.LightSettings) {
						MonsterStoredDataStatus.LightSettings info = (MonsterStoredDataStatus.LightSettings)lightInfo;
						if (MonsterBleManager.getInstance().isGloAndSolaraFlame() || MonsterBleManager.getInstance().isTorchFlame()) {
							fragment.showLightState(info.white, info.red, info.green, info.blue, info.tint, info.mode, info.level, true);
						} else {
							// Non-flame values are masked to 0..255 and passed with force, so even
							// a mode-9 colour moves the wheel dot.
							fragment.updateLightState(info.white, info.red & 0xff, info.green & 0xff, info.blue & 0xff, info.tint & 0xff, info.mode & 0xff, info.level & 0xff, true);
						}
					}
					break;
				}
			}
        }
    }

    /**
     * Undoes every registration made in onSupportVisible.
     */
    @Override
	public void onSupportInvisible() {
		super.onSupportInvisible();

		EventBus.getDefault().unregister(this);

		protocol.removeDataListener(protocolListener);

		if (protocol.isMeshMode()) {
			((MeshManager)protocol.getController()).setTimer1Enabled(false);
		}

		Logger.log(" tblight not == onSupportInvisible");
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventItemControlled(EventItemControlled e) {
	}

	/**
	 * Handles the brightness +/- icons and the four timer views. The icons jump the slider to min
	 * or max and send nothing if it is already there.
	 */
	private View.OnClickListener brightnessClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()) {
				if (v == brightnessSubView) {
					if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
						return;
					}
					brightnessSlider.setProgress(brightnessSlider.getMin());
					sendModeCommand(true);
				} else if (v == brightnessAddView) {
					if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
						return;
					}
					brightnessSlider.setProgress(brightnessSlider.getMax());
					sendModeCommand(true);
				} else {
					Object ret = null;
					for (View view : timerViews.values()) {
						if (view == v) {
							ret = view;
							break;
						}
					}

					if (ret != null) {
						String tag = v.getContentDescription().toString();
						highlightTimerView(tag, true);
					}
				}
			}else {
				if (v == brightnessSubView) {
					if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
						return;
					}
					brightnessSlider.setProgress(brightnessSlider.getMin());
					// force is true, so a minimum of 0 is sent as is instead of being raised to
					// half by sendColorCommand.
					sendColorCommand(true);
				} else if (v == brightnessAddView) {
					if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
						return;
					}
					brightnessSlider.setProgress(brightnessSlider.getMax());
					sendColorCommand(true);
				} else {
					// Timer views are found by identity among the map values, and the tag comes
					// from the tapped view's content description.
					Object ret = null;
					for (View view : timerViews.values()) {
						if (view == v) {
							ret = view;
							break;
						}
					}

					if (ret != null) {
						String tag = v.getContentDescription().toString();
						selectTimerView(tag, true);
					}
				}
			}
		}
	};

    /**
     * Cycle-colour flag for flame types. showLightState and cycleColorListener write it, and
     * sendModeCommand puts it into bit 0x80 of the timer byte.
     */
    private boolean switchChecked = false;
    private CompoundButton.OnCheckedChangeListener cycleColorListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        	if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()){
        		switchChecked = isChecked;
        		sendModeCommand(true);
        	}else {
				// Turning the switch on for other types starts music mode. Turning it off goes
				// back to the wheel colour through a non-forced colour frame.
				if (isChecked) {
					if (protocol.isMeshMode()) {
						MeshManager controller = (MeshManager) protocol.getController();
						controller.controlWithMusic();
						// When the power is off, the timer from the previous settings is applied
						// as well.
						if(!powerSwitch.isOn()) {
							BleDevice device = protocol.getConnectedDevice();
							if (device != null) {
								//执行存在的灯光计时器
								controller.controlGroupTimer(device.getStoredDataStatus().getPreviousLightSettings().tint);
							}
						}
					} else {
						// A music frame uses mode 1, level 50 and zero colour, with the timer
						// taken from timerTag.
						byte w = 0;
						byte r = 0;
						byte g = 0;
						byte b = 0;
						byte m = 1;
						byte l = 50;
						byte t = Integer.decode(timerTag).byteValue();
						
						if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270()) || (useAltLightMode && MonsterBleManager.getInstance().isPAX600()) || (useAltLightMode && MonsterBleManager.getInstance().isRR360()) ) {

							BleDevice device = protocol.getCurrentDevice();
							String address = device != null ? device.getAddress() : "";

							protocol.sendLightFrame(address, w, r, g, b, t, m, l);
						}else {
							protocol.sendLightFrame(w, r, g, b, t, m, l);
						}
					}
				} else {
                	sendColorCommand(false);
            	}
        	}
        }
    };

    /**
     * Sends only when a drag ends at a different value from the last one sent. lastValue starts at
     * 0, so a first release at 0 sends nothing.
     */
    private MultiSlider.OnTrackingChangeListener brightnessSliderListener= new MultiSlider.OnTrackingChangeListener(){
		int lastValue = 0;
        @Override
        public void onStartTrackingTouch(MultiSlider slider,
                                         MultiSlider.Thumb thumb, int value) {
        }

        @Override
        public void onStopTrackingTouch(MultiSlider slider,
                                        MultiSlider.Thumb thumb,
                                        int value) {

			int intValue = (int)value;

        	if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()) {
				if(lastValue != intValue) {
					sendModeCommand(true);
				}else{
					return;
				}
			}else {
				if(lastValue != intValue) {
					sendColorCommand(true);
				}else{
					return;
				}
			}
			lastValue = intValue;
        }
    };


    /**
     * Throttles colour frames while the wheel is dragged and makes sure the final angle is sent.
     */
    private ColorPickerView.OnColorChangedListener colorPickerListener = new ColorPickerView.OnColorChangedListener() {
		private long lastChangeTime;
		private float lastRadian;

		@Override
		public void onColorPickStart(ColorPickerView colorPicker) {
        	if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame())
        		return;

			int progressValue = brightnessSlider.getProgress();
        	// A brightness of 5 or less would make the picked colour hard to see, so it is raised
        	// to half the slider's maximum.
        	if(progressValue <= 5){
                brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
			}
		}

        @Override
        public void onColorChanged(ColorPickerView view, int pickedColor, boolean isFromPointer) {
            if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()){
                return;
            }

            testColorView.setBackgroundColor(pickedColor);
            testColorView.setDrawingCacheBackgroundColor(pickedColor);

            // Only pointer-driven changes send a frame; setPointColor calls from this fragment
            // only update the preview.
            if(!isFromPointer)
                return;

			long now = System.currentTimeMillis();
			long spanMillis = now - lastChangeTime;
			// At most one frame every 800 ms during a drag. lastChangeTime starts at 0, so the
			// first change always sends. For example, a two-second drag sends at about 0, 800 and
			// 1600 ms.
			if(spanMillis >= 800) {
				lastChangeTime = now;

				float currentRadian = view.getCurrentRadian();
				lastRadian = currentRadian;

				sendColorCommand(false);
			}
        }

		@Override
		public void onColorPickEnd(ColorPickerView colorPicker) {
			if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()){
				return;
			}
			float currentRadian = colorPicker.getCurrentRadian();
			// Sends the final angle only if it moved since the last throttled send.
			if(currentRadian != lastRadian) {
				sendColorCommand(false);
			}
			lastRadian = currentRadian;
		}
	};

	/**
	 * Turning power on or off means different things per device type. The brightness-only types
	 * use the slider's max or min, flame types use a mode frame, and the others use stored
	 * settings or an all-zero frame.
	 */
	private PowerSwitchView.OnStateChangedListener powerSwitchListener=  new PowerSwitchView.OnStateChangedListener() {
		@Override
		public void onStateChanged(PowerSwitchView powerSwitchView, boolean on) {
			if(on){
				if(protocol.isRR270() || protocol.isPAX600() || protocol.isRR360() || protocol.isRRxChange() || protocol.isRR4()) {
					if (brightnessSlider.getProgress() == brightnessSlider.getMax()) {
						return;
					}

					brightnessSlider.setProgress(brightnessSlider.getMax());
					sendColorCommand(true);
				}else {
					// Flame power-on loads the previous settings into the controls. If colorMode
					// is 3 with brightness at 1 or less, brightness goes to half, and then a mode
					// frame is sent.
					if (protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()) {
						applyCurrentStatus();
						if(colorMode == 3 && brightnessSlider.getProgress() <= 1){
							brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
						}
						sendModeCommand(true);
					} else {
						// Other types resend their previous light settings unchanged.
						sendDefaultCommand();
					}
				}
			}else{
				if(protocol.isRR270() || protocol.isPAX600() || protocol.isRR360() || protocol.isRRxChange() || protocol.isRR4()) {
					if (brightnessSlider.getProgress() == brightnessSlider.getMin()) {
						return;
					}

					brightnessSlider.setProgress(brightnessSlider.getMin());
					// force keeps the zero level from being raised to half, so the device receives
					// level 0.
					sendColorCommand(true);
				}else{

					if (protocol.isMeshMode()) {
						MeshManager controller = (MeshManager) protocol.getController();
						controller.controlLedOff();
					} else if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270()) || (useAltLightMode && MonsterBleManager.getInstance().isPAX600()) || (useAltLightMode && MonsterBleManager.getInstance().isRR360()) ) {

						BleDevice device = protocol.getCurrentDevice();
						String address = device != null ? device.getAddress() : "";

						protocol.sendLightFrame(address, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
					} else {
						protocol.sendLightFrame((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
					}
				}
			}
		}
	};

	/**
	 * pendingMode and lastModeChangeTime debounce the flame mode picker. With power on, picking
	 * the same mode again within 3000 ms is ignored; after that, it may be sent again.
	 */
	private int pendingMode = 0;
	private long lastModeChangeTime = 0;

	/**
	 * The mode sent by sendModeCommand. The picker listener accepts only 1 to 4.
	 */
	private int colorMode = 3;
	private ColorModePickerView.OnColorModeChangedListener colorModeListener = new ColorModePickerView.OnColorModeChangedListener() {
		@Override
		public void onColorModeChanged(int colorMode) {
			if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()){
				int oldMode = TBLightFragment.this.colorMode;
				if(colorMode <= 0 || colorMode >= 5)
					return;
				TBLightFragment.this.colorMode = colorMode;
				// With power off, the picker loads the previous settings into the controls through
				// applyCurrentStatus and then sends a mode frame.
				if(!powerSwitch.isOn()){
					pendingMode = 0;
					lastModeChangeTime = System.currentTimeMillis();
					applyCurrentStatus();
					if(TBLightFragment.this.colorMode == 3 && brightnessSlider.getProgress() <= 1){
						brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
					}
				}else {
					if(System.currentTimeMillis() - lastModeChangeTime >= 3000) {
						pendingMode = 0;
						lastModeChangeTime = System.currentTimeMillis();
					}

					if (pendingMode != colorMode) {
						pendingMode = colorMode;
						// Entering mode 3 from another mode with brightness at 1 or less lifts the
						// slider to half its maximum.
						if(TBLightFragment.this.colorMode == 3 && oldMode != 3 && brightnessSlider.getProgress() <= 1){
							brightnessSlider.setProgress(brightnessSlider.getMax() / 2);
						}
					}else{
						return;
					}
				}
				sendModeCommand(true);
			}
		}
	};

	/**
	 * Builds a mode-9 direct-colour frame from the wheel and slider. The wheel colour is turned
	 * into percentages and then scaled by brightness. For example, rgb(255, 128, 0) gives 100, 50,
	 * 0; with progress 50 of a max of 100 that becomes 50, 25, 0, and the frame is (0, 50, 25, 0,
	 * t, 9, 50).
	 */
	private void sendColorCommand(boolean force){
        if(protocol.isGloAndSolaraFlame() || protocol.isTorchFlame()){
            return;
        }

        colorPicker.setShowDot(true);

        int newPickedColor = colorPicker.getPointColor();
        int red = Color.red(newPickedColor);
        int green = Color.green(newPickedColor);
        int blue = Color.blue(newPickedColor);

        float radianDegree = (float) Math.toDegrees(colorPicker.getCurrentRadian());

        int wPercent = 0;
        // The wheel sector from -8 to 0 degrees counts as pure white: w is 255 before scaling,
        // which becomes 100, and the RGB channels are 0.
        if(radianDegree >= -8 && radianDegree <= 0){
            wPercent = 255;
            red = 0;
            green = 0;
            blue = 0;
        }

        wPercent = (int)(wPercent * 100D / 255D);
        red = (int) (red * 100D / 255D);
        green = (int) (green * 100D / 255D);
        blue = (int) (blue * 100D / 255D);

        // The brightness-only types always send full white, with the slider as the only control.
        if(protocol.isRR270() || protocol.isPAX600() || protocol.isRR360() || protocol.isRRxChange() || protocol.isRR4()){
            wPercent = 100;
            red = 0;
            green = 0;
            blue = 0;
        }

        int l = brightnessSlider.getProgress();
        // l is an int, so this holds only at 0 or below. Non-forced sends then raise brightness to
        // half the maximum and move the slider there.
        if(!force && l < 0.05){
        	l = brightnessSlider.getMax() / 2;
            brightnessSlider.setProgress(l);
		}

        red = red * l / brightnessSlider.getMax();
        green = green * l / brightnessSlider.getMax();
        blue = blue * l / brightnessSlider.getMax();
        wPercent = wPercent * l / brightnessSlider.getMax();

        byte m = 9;
        // With no timer chosen, timerTag "0" gives timer byte 0.
        byte t = Integer.decode(timerTag).byteValue();

        if(protocol.isMeshMode()) {
        	MeshManager controller = (MeshManager) protocol.getController();
			if(wPercent != 0) {
				controller.controlGroupWhiteLight((byte) wPercent, (byte) l);
			}else{
            	controller.controlGroupRgbLight((byte) red, (byte) green, (byte) blue, (byte) l);
			}
			Logger.log("sss--> powerSwitchView.isOn() = "+powerSwitch.isOn());
			// Mesh mode adds the timer only when the power switch is off.
			if(!powerSwitch.isOn()) {
				controller.controlGroupTimer(t);
			}
		}else if(MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270() ) || (useAltLightMode && MonsterBleManager.getInstance().isPAX600() ) || (useAltLightMode && MonsterBleManager.getInstance().isRR360() )){

			BleDevice device = protocol.getCurrentDevice();
            String address = device != null ? device.getAddress() : "";

			protocol.sendLightFrame(address, (byte) wPercent, (byte) red, (byte) green, (byte) blue, t, m, (byte) l);
		}else {
			protocol.sendLightFrame((byte) wPercent, (byte) red, (byte) green, (byte) blue, t, m, (byte) l);
		}
	}

	/**
	 * Applies the medium typeface to the direct TextView children only, as setChildTextColor does
	 * for colour.
	 */
	void applyChildTypeface(View view){

		if(view == null)
			return;

		if (!(view instanceof ViewGroup))
			return;

		ViewGroup viewGroup = (ViewGroup) view;
		int count = viewGroup.getChildCount();

		for (int i = 0; i < count; i++) {

			View child = viewGroup.getChildAt(i);

			if (child instanceof TextView) {
				TextView textView = (TextView) child;

				TypeFaceUtil.applyTypeface(getContext(), textView, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
			}
		}
	}

	/**
	 * Sends a flame-type mode frame: colour bytes zero, mode from colorMode, level from the
	 * slider, and timer from timerTag with bit 0x80 set from switchChecked. For example, tag "4"
	 * with the switch on gives 0x84. Nothing is sent when reversed is false, and there is no mesh
	 * branch.
	 */
	private void sendModeCommand(boolean reversed){
        byte w = 0;
        byte r = 0;
        byte g = 0;
        byte b = 0;
        if(reversed) {
            byte t = Integer.decode(timerTag).byteValue();
            byte m = (byte) colorMode;//color model
            byte l = (byte) brightnessSlider.getProgress();

            if(switchChecked){
                t = (byte) (t | 0x80);
            }else{
                t = (byte) (t  & 0x7f);
            }

            if (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270() ) || (useAltLightMode && MonsterBleManager.getInstance().isPAX600() ) || (useAltLightMode && MonsterBleManager.getInstance().isRR360() )) {

                BleDevice device = protocol.getCurrentDevice();
                String address = device != null ? device.getAddress() : "";

                protocol.sendLightFrame(address, w, r, g, b, t, m, l);
            } else {
                protocol.sendLightFrame(w, r, g, b, t, m, l);
            }
        }
	}

    /**
     * Makes the non-flame controls match the device's on/off state. The power switch always
     * follows; when off, the dot, timer highlight, brightness and cycle switch are reset. Flame
     * types are skipped.
     */
    private void setControlsEnabled(boolean enabled) {
        if (protocol.isGloAndSolaraFlame() || protocol.isTorchFlame())
            return;

        powerSwitch.setOn(enabled);

        Logger.log("i AM HERE setAllEnabled enabled = "+enabled);

        if (!enabled) {
            colorPicker.setShowDot(false);
            clearTimerHighlights();

            brightnessSlider.setProgress(brightnessSlider.getMin());

            // The listener is detached so clearing the switch does not send a colour frame.
            cycleColorSwitch.setOnCheckedChangeListener(null);
            Logger.log("i AM HERE switchCycleColor.setChecked(false);");
            cycleColorSwitch.setChecked(false);
            cycleColorSwitch.setOnCheckedChangeListener(cycleColorListener);
        }
    }

	/**
	 * Flame counterpart of setControlsEnabled. It leaves the wheel dot as it is.
	 */
	private void setModeControlsEnabled(boolean enabled){
		powerSwitch.setOn(enabled);

		Logger.log("i AM HERE setModeAllEnabled enabled = "+enabled);

		if (!enabled) {
			clearTimerHighlights();

			brightnessSlider.setProgress(brightnessSlider.getMin());

			cycleColorSwitch.setOnCheckedChangeListener(null);
			cycleColorSwitch.setChecked(false);
            cycleColorSwitch.setOnCheckedChangeListener(cycleColorListener);
		}
	}

	private void clearTimerHighlights() {

		for (View textView : timerViews.values()) {

			if (textView != null) {
				// -1 is the ARGB value of opaque white.
				setChildTextColor(textView, -1);
			}
		}
	}

	/**
	 * Resends the previous light settings without changing the timer.
	 */
	private void sendDefaultCommand() {
		sendStoredStatus(null, false);
    }

	/**
	 * Loads the previous light settings into the flame controls only. showLightState sends
	 * nothing, so a command must follow if the device is to change.
	 */
	private void applyCurrentStatus() {

		BleDevice device = (MonsterBleManager.getInstance().isRetroAndDecora() || MonsterBleManager.getInstance().isLiuRetro() || (useAltLightMode && MonsterBleManager.getInstance().isRR270() ) || ( useAltLightMode && MonsterBleManager.getInstance().isPAX600() )|| ( useAltLightMode && MonsterBleManager.getInstance().isRR360() )? protocol.getCurrentDevice() : protocol.getConnectedDevice());
		if (device == null)
			return;

		MonsterStoredDataStatus ds = device.getStoredDataStatus();

		MonsterStoredDataStatus.LightSettings lightInfo = ds.getPreviousLightSettings();

		showLightState(lightInfo.white, lightInfo.red, lightInfo.green, lightInfo.blue, lightInfo.tint, lightInfo.mode, lightInfo.level, true);
	}

	/**
	 * Overrides the framework getter with the activity stored in onCreate, which the typeface
	 * calls rely on.
	 */
	@Override
	public Context getContext() {
		return context;
	}
}
