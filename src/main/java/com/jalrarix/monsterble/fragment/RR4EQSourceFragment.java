/*
 * Drives an equaliser screen for the current BLE device: five mode buttons, treble and bass
 * sliders limited to 1–13, and minus/plus images that step a slider by one. Slider releases and
 * steps call setTrebleLevel or setBassLevel, which repack the device's stored band7 byte (treble
 * in the high nibble, bass in the low) and send it through setEq together with the stored band1
 * mode. Mode buttons go through sendEqMode instead. Incoming eq_set data and connection updates
 * for the current device post messages to a main-looper handler, which calls refreshSliders to
 * redraw from the stored settings. Listeners are added in onSupportVisible and removed in
 * onSupportInvisible, and the handler created in onCreate must exist before either listener fires.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.ti.ble.mesh.MeshManager;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.UpdateListener;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

public class RR4EQSourceFragment extends SupportFragment
{
    /**
     * Every send, device lookup and listener registration in this fragment goes through this
     * shared singleton.
     */
    private MonsterBleManager protocolManager = MonsterBleManager.getInstance();

    private Context context;
    private View rootView;
    private Button eqButton1;
    private Button eqButton2;
    private Button eqButton3;
    private Button eqButton4;
    private Button eqButton5;
    private MultiSlider trebleSlider, bassSlider;
    private ImageView trebleSubImage, trebleAddImage;
    private ImageView bassSubImage, bassAddImage;

    /**
     * Maps an EQ mode number (band1) to the button that shows it, so refreshSliders can highlight
     * the active mode. Modes 5 and 6 both map to eqButton5, so either mode selects that one
     * button.
     */
    private Map<Integer, Button> buttonsByMode = new HashMap<>();

    /**
     * Runs refreshes on the main looper, so views are only touched on the UI thread whichever
     * thread sends the message. The weak reference lets the fragment be collected while messages
     * are still queued; such messages are then dropped.
     */
    private static final class FragmentHandler extends Handler {
        private final WeakReference<RR4EQSourceFragment> fragmentRef;
        private FragmentHandler(RR4EQSourceFragment fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {
            RR4EQSourceFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case 100: // EQ data changed
                case 104: // connection state changed
                    fragment.refreshSliders();
                    break;
                default:
                    break;
            }
        }
    }
    private FragmentHandler handler;

    /**
     * Only onStopTrackingTouch sends, so dragging changes nothing on the device until the thumb is
     * released, giving one setEq per gesture.
     */
    private MultiSlider.OnTrackingChangeListener sliderListener = new MultiSlider.OnTrackingChangeListener() {
        @Override
        public void onStartTrackingTouch(final MultiSlider multiSlider, MultiSlider.Thumb mind, int i) {

        }
        @Override
        public void onStopTrackingTouch(final MultiSlider multiSlider, MultiSlider.Thumb mind, int finalValue) {
            if (multiSlider == bassSlider) {
                setBassLevel(finalValue);
            }
            else if (multiSlider == trebleSlider) {
                setTrebleLevel(finalValue);
            }
        }
    };

    /**
     * Counts eqButton5 clicks on RRx models and is clamped at 2. The first click sends the current
     * tag unchanged, and from the second click on each click toggles the button between modes 5
     * and 6.
     */
    private int modeClickCount = 0;

    /**
     * One listener serves the five mode buttons and the four step images. Any view that is not a
     * mode button is treated as a slider step and returns before the mode logic.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // do animation.
            Animation buttonClickAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            view.startAnimation(buttonClickAnimation);
            buttonClickAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // A disabled view receives no clicks, so repeated taps during the animation
                    // cannot resend a command.
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Each step image moves its slider by one within the slider's min/max of 1..13, sends
            // the value, then moves the thumb. For example, bass at 13 plus one gives 14, which is
            // clamped back to 13 before sending.
            if (view != eqButton1 && view != eqButton2 && view != eqButton3 && view != eqButton4 && view != eqButton5) {
                int progress;
                if (view == bassSubImage) {
                    progress = bassSlider.getProgress();
                    --progress;
                    if (progress < bassSlider.getMin())
                        progress = bassSlider.getMin();

                    setBassLevel(progress);
                    bassSlider.setProgress(progress);
                } else if (view == bassAddImage) {
                    progress = bassSlider.getProgress();
                    ++progress;
                    if (progress > bassSlider.getMax())
                        progress = bassSlider.getMax();

                    setBassLevel(progress);
                    bassSlider.setProgress(progress);
                } else if (view == trebleSubImage) {
                    progress = trebleSlider.getProgress();
                    --progress;
                    if (progress < trebleSlider.getMin())
                        progress = trebleSlider.getMin();

                    setTrebleLevel(progress);
                    trebleSlider.setProgress(progress);
                } else if (view == trebleAddImage) {
                    progress = trebleSlider.getProgress();
                    ++progress;
                    if (progress > trebleSlider.getMax())
                        progress = trebleSlider.getMax();

                    setTrebleLevel(progress);
                    trebleSlider.setProgress(progress);
                }

                return;
            }

            // Trace with tag "5": the first click leaves the tag and sends 5. The second click
            // sets the text to Default and the tag to "6", and the read below sends 6. The third
            // click sets Classic and "5" and sends 5. Because the tag is rewritten before it is
            // read below, the new mode is what gets sent.
            if ((protocolManager.isRRx() || protocolManager.isRRxChange()) && view == eqButton5) {
                modeClickCount ++;

                if (modeClickCount >= 2) {

                    modeClickCount = 2;

                    Object tag = eqButton5.getTag();

                    if (tag instanceof String) {
                        String text = (String) tag;
                        if (TextUtils.isDigitsOnly(text)) {
                            int mode = Integer.decode(text);

                            if (mode == 6) {
                                eqButton5.setText("Classic");

                                mode = 5;
                            } else {
                                eqButton5.setText("Default");

                                mode = 6;
                            }

                            eqButton5.setTag(String.valueOf(mode));
                        }
                    }
                }
            }

            // The tag holds the mode number as decimal text. A tag that is not a String, or not
            // all digits, sends nothing.
            Object tag = view.getTag();
            Logger.log("tag = " + tag);
            if (tag instanceof String) {
                String text = (String) tag;
                if (TextUtils.isDigitsOnly(text)) {
                    int mode = Integer.decode(text);

                    // On RR4 models a mode 6 tag on the fifth button is sent as 5.
                    if ((protocolManager.isRR4() || protocolManager.isRr4Anz()) && view == eqButton5) {
                        if (mode == 6) {
                            mode = 5;
                        }
                    }

                    sendEqMode(mode);
                }
            }
        }
    };

    /**
     * Reacts only to eq_set traffic from the current device, and only by asking the handler to
     * refresh. The refresh reads the device's stored status, not this payload, which is used only
     * for logging.
     */
    private DataReceiveListener bleDataListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(final String bleAddress, final MonsterGattServiceAttr characteristic, final byte[] data,
                                   final int length, final MonsterDataActionType type) {
            Logger.log("bleAddress = " + bleAddress + ", attr = "
                    + characteristic + ", value = " + AppUtil.bytesToHex(data) + ", type = " + type);

            if (characteristic == null || TextUtils.isEmpty(bleAddress))
                return;

            final BleDevice bleDevice = protocolManager.getCurrentDevice();

            if (bleDevice == null)
                return;

            if (!bleAddress.equals(bleDevice.getAddress())) {
                return;
            }

            if (characteristic == MonsterGattServiceAttr.eq_set) {
                handler.sendEmptyMessage(100);
            }
        }
    };

    /**
     * Any update whose address matches the current device triggers a refresh, whatever
     * operateResult or state say.
     */
    private UpdateListener connectionListener = new UpdateListener() {
        @Override
        public void onUpdate(String bleAddress, boolean operateResult, int state) {
            Logger.log("tbezplay onChanged address = " + bleAddress + ", connected =" + operateResult);

            if (TextUtils.isEmpty(bleAddress))
                return;

            final BleDevice bleDevice = protocolManager.getCurrentDevice();

            if (bleDevice == null)
                return;

            if (!bleAddress.equals(bleDevice.getAddress())) {
                return;
            }

            handler.sendEmptyMessage(104);
        }
    };

    /**
     * Replaces only the high nibble of band7 and resends the stored band1 mode; the five middle
     * bands are sent as zero. Example: treble 9 and stored band7 0x37 give 0x90 | 0x07 = 0x97.
     */
    private void setTrebleLevel(int trebleLevel) {
        BleDevice bleDevice = protocolManager.getCurrentDevice();
        if (bleDevice == null)
            return;

        MonsterStoredDataStatus.EqSettings eqSettings = bleDevice.getStoredDataStatus().getEqSettings();

        // keep bass from original value
        byte eqByteSettings = (byte) (trebleLevel << 4 & 0xF0);
        // Masking the shift with 0xF0 keeps the treble bits out of the bass nibble.
        eqByteSettings = (byte) (eqSettings.band7 & 0x0F | eqByteSettings);

        protocolManager.setEq(bleDevice.getAddress(), eqSettings.band1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, eqByteSettings);
    }

    /**
     * Replaces only the low nibble of band7. Example: bass 4 and stored band7 0x37 give 0x30 |
     * 0x04 = 0x34.
     */
    private void setBassLevel(int bassLevel) {
        BleDevice bleDevice = protocolManager.getCurrentDevice();
        if (bleDevice == null)
            return;

        MonsterStoredDataStatus.EqSettings eqSettings = bleDevice.getStoredDataStatus().getEqSettings();

        // keep treble from original value
        byte eqByteSettings = (byte) (bassLevel & 0x0F);
        eqByteSettings = (byte) (eqSettings.band7 & 0xF0 | eqByteSettings);

        protocolManager.setEq(bleDevice.getAddress(), eqSettings.band1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, eqByteSettings);
    }

    /**
     * Sends a new mode in band1 while keeping the current treble/bass byte. The slider-derived
     * byte, for example bass 4 and treble 9 giving 0x94, is used only when no device is current,
     * and it is then sent with an empty address.
     */
    private void sendEqMode(int mode) {
        BleDevice bleDevice = protocolManager.getCurrentDevice();
        byte eqData = (byte) bassSlider.getProgress();
        eqData |= (byte) trebleSlider.getProgress() << 4;
        eqData &= 0xff;

        String address = "";
        if (bleDevice != null) {
            address = bleDevice.getAddress();
            // When a device exists, its stored band7 replaces the slider-derived byte, so a mode
            // change resends the device's own treble/bass settings.
            eqData = bleDevice.getStoredDataStatus().getEqSettings().band7;
        }

        protocolManager.setEq(address, (byte) mode, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, eqData);
    }

    /**
     * Redraws the sliders and the selected mode from the device's stored EQ settings. With no
     * current device, it leaves the screen untouched.
     */
    private void refreshSliders() {
        BleDevice bleDevice  = protocolManager.getCurrentDevice();
        if (bleDevice == null) {
            return;
        }
        MonsterStoredDataStatus.EqSettings eqSettings = bleDevice.getStoredDataStatus().getEqSettings();
        byte bytes = eqSettings.band7;

        // high nibble is treble, low nibble is bass
        trebleSlider.setProgress((bytes & 0xf0) >> 4);
        bassSlider.setProgress(bytes & 0x0f);

        // Clears every highlight first, so at most one button stays selected afterwards.
        for (Button button: buttonsByMode.values()) {
            button.setSelected(false);
        }

        // Masking with 0xff reads band1 as 0..255. A value with no mapped button, such as 0,
        // leaves all buttons unselected.
        int index = 0xff & eqSettings.band1;
        Button selectedButton = buttonsByMode.get(index);

        if (selectedButton != null) {
            selectedButton.setSelected(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rr4_eq_source, null);
        TextView txtTreble = (TextView) rootView.findViewById(R.id.txtTreble);
        TextView txtBass = (TextView) rootView.findViewById(R.id.txtBass);
        TextView txtMode = (TextView) rootView.findViewById(R.id.txtMode);
        TypeFaceUtil.applyTypeface(context, txtTreble, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, txtBass, TypeFaceUtil.TypeFaceMode.HelveticaBlack);
        TypeFaceUtil.applyTypeface(context, txtMode, TypeFaceUtil.TypeFaceMode.HelveticaBlack);

        eqButton1 = (Button) rootView.findViewById(R.id.btnEQ1);
        eqButton2 = (Button) rootView.findViewById(R.id.btnEQ2);
        eqButton3 = (Button) rootView.findViewById(R.id.btnEQ3);
        eqButton4 = (Button) rootView.findViewById(R.id.btnEQ4);
        eqButton5 = (Button) rootView.findViewById(R.id.btnEQ5);
        buttonsByMode.put(1, eqButton1);
        buttonsByMode.put(2, eqButton2);
        buttonsByMode.put(3, eqButton3);
        buttonsByMode.put(4, eqButton4);
        buttonsByMode.put(5, eqButton5);
        buttonsByMode.put(6, eqButton5);

        trebleSubImage = (ImageView) rootView.findViewById(R.id.trebleSub);
        trebleAddImage = (ImageView) rootView.findViewById(R.id.trebleAdd);
        bassSubImage = (ImageView) rootView.findViewById(R.id.bassSub);
        bassAddImage = (ImageView) rootView.findViewById(R.id.bassAdd);
        trebleSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderTreble);
        bassSlider = (MultiSlider) rootView.findViewById(R.id.multiSliderBass);

        // Setting max before min gives both sliders the range 1..13; 13 fits in a four-bit nibble,
        // so packing one band never spills into the other.
        trebleSlider.setMax(13);
        bassSlider.setMax(13);

        trebleSlider.setMin(1);
        bassSlider.setMin(1);

        trebleSlider.setOnTrackingChangeListener(sliderListener);
        bassSlider.setOnTrackingChangeListener(sliderListener);

        eqButton1.setOnClickListener(buttonClickListener);
        eqButton2.setOnClickListener(buttonClickListener);
        eqButton3.setOnClickListener(buttonClickListener);
        eqButton4.setOnClickListener(buttonClickListener);
        eqButton5.setOnClickListener(buttonClickListener);
        trebleSubImage.setOnClickListener(buttonClickListener);
        trebleAddImage.setOnClickListener(buttonClickListener);
        bassSubImage.setOnClickListener(buttonClickListener);
        bassAddImage.setOnClickListener(buttonClickListener);

        // On these models the fifth button starts labelled Default and carries mode "5" as its
        // tag, which the click handler decodes.
        if (protocolManager.isRR270() || protocolManager.isPAX600() || protocolManager.isRR360()) {
            eqButton5.setText("Default");
            eqButton5.setTag("5");
        }

        return rootView;
    }

    /**
     * Registers both listeners only while the screen is visible, enables the mesh timer in mesh
     * mode, and reselects the current device, or an empty address when there is none.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        Logger.log("EQSourceFragment onSupportVisible");

        protocolManager.addCommandListener(connectionListener);
        protocolManager.addDataListener(bleDataListener);

        if (protocolManager.isMeshMode()) {
            MeshManager meshManager = (MeshManager) protocolManager.getController();
            meshManager.setTimer2Enabled(true);
        }
        BleDevice bleDevice  = protocolManager.getCurrentDevice();
        String bleAddress = "";
        if (bleDevice != null) {
            bleAddress = bleDevice.getAddress();
        }
        protocolManager.selectDevice(bleAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the host activity for animations, typefaces and getContext; it stays null until
        // onCreate runs, so onCreateView relies on onCreate having run first.
        context = _mActivity;

        // Both listeners call this handler, so it has to exist before onSupportVisible registers
        // them.
        handler = new FragmentHandler(this);

        Logger.log("EQSOURCE Fragment  onCreate");
    }

    /**
     * Reverses onSupportVisible, so no eq_set data or connection update reaches the handler while
     * the screen is hidden.
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();

        Logger.log("EQSourceFragment onSupportInvisible");

        protocolManager.removeCommandListener(connectionListener);
        protocolManager.removeDataListener(bleDataListener);

        if (protocolManager.isMeshMode()) {
            MeshManager meshManager = (MeshManager) protocolManager.getController();
            meshManager.setTimer2Enabled(false);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }
}
