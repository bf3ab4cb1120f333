/*
 * Lets the user pick one of six EQ presets with fixed buttons, sends the preset number from a
 * button's tag to the current BLE device, and selects the button whose preset matches the device's
 * stored first EQ band. e() registers a data listener and a connection listener on
 * MonsterBleManager and requests the stored status, and g() removes both listeners. The listeners
 * do no UI work themselves; they post messages to PresetHandler, which runs on the main looper and
 * calls refreshSelection there. The handler is created in f() and the listeners dereference it, so
 * they rely on f() having run.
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

import com.jalrarix.monsterble.R;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;
import com.ti.ble.protocol.UpdateListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportFragment;

public class DecoraEQSourceFragment_bk extends SupportFragment {

    private Context context;
    private View rootView;

    private Button eqButton1;
    private Button eqButton2;
    private Button eqButton3;
    private Button eqButton4;
    private Button eqButton5;
    private Button eqButton6;

    private PresetHandler handler;

    private MonsterBleManager bleService = MonsterBleManager.getInstance();

    /**
     * Maps preset numbers 1 to 6 to eqButton1 through eqButton6; refreshSelection looks up the
     * stored preset here, so a value outside 1 to 6 selects no button.
     */
    private Map<Integer, Button> buttonsByPreset = new HashMap<Integer, Button>();

    /**
     * Sends the preset as the first setEq byte, zeros for the next five, and the device's stored
     * band7 as the last byte, so that value is sent back unchanged. Without a current device,
     * band7 falls back to 0 and the address keeps its initial value.
     */
    private void sendEqPreset(int index) {
        BleDevice device = bleService.getCurrentDevice();
        String bleAddress = "";
        byte settings = 0;
        if (device != null) {
            bleAddress = device.getAddress();
            MonsterStoredDataStatus.EqSettings eqSetting = device.getStoredStatus().getEqSettings();
            settings = eqSetting.band7;
        }
        bleService.setEq(bleAddress, (byte) index, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, settings);
    }

    /**
     * Clears every button first and then selects at most one, so afterwards one button or none is
     * selected. Example: a stored band1 of 3 gives 0xFF & 3 = 3, which selects eqButton3.
     */
    private void refreshSelection() {
        BleDevice device = bleService.getCurrentDevice();
        if (device == null) {
            return;
        }

        MonsterStoredDataStatus.EqSettings eqSetting = device.getStoredStatus().getEqSettings();

        for (Button button : buttonsByPreset.values()) {
            button.setSelected(false);
        }

        // Masking turns a negative byte into 0 to 255 before the Integer key lookup; for example,
        // (byte) 0x83 becomes 131, which has no button.
        int preset = 0xFF & eqSetting.band1;
        Button currButton = buttonsByPreset.get(preset);
        if (currButton != null) {
            currButton.setSelected(true);
        }
    }

    /**
     * Drops callbacks that have no attribute or address, arrive with no current device, or come
     * from another address. For eq_set it posts a message instead of touching views, so
     * refreshSelection runs on the main thread.
     */
    private DataReceiveListener bleListener = new DataReceiveListener() {

        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr attr, byte[] data, int size, MonsterDataActionType type) {
            Logger.log("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + AppUtil.bytesToHex(data) + ", type = " + type);
            if (attr == null || TextUtils.isEmpty(bleAddress))
                return;
            BleDevice device = bleService.getCurrentDevice();
            if (device == null)
                return;
            if (!bleAddress.equals(device.getAddress()))
                return;
            switch (attr) {
                case eq_set:
                    handler.sendEmptyMessage(PresetHandler.MSG_REFRESH_SELECTION);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Applies the same address filtering to connection updates and then posts
     * MSG_REFRESH_CONNECTION; the enable flag is only logged.
     */
    private UpdateListener connectionListener = new UpdateListener() {

        @Override
        public void onUpdate(String bleAddress, boolean enable, int type) {
            Logger.log("tbezplay onChanged address = " + bleAddress + ", connected =" + enable);
            if (TextUtils.isEmpty(bleAddress))
                return;
            BleDevice device = bleService.getCurrentDevice();
            if (device == null)
                return;
            if (!bleAddress.equals(device.getAddress()))
                return;
            handler.sendEmptyMessage(PresetHandler.MSG_REFRESH_CONNECTION);
        }
    };

    /**
     * Plays the click animation and disables the view from animation start to animation end, so
     * taps during the animation are ignored. After that, only a click on one of the six EQ buttons
     * reads the view's tag and sends it as a preset.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            view.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    view.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setEnabled(true);
                }
            });
            if (view == eqButton1 || view == eqButton2 || view == eqButton3 || view == eqButton4 || view == eqButton5 || view == eqButton6) {
                Object tag = view.getTag();
                Logger.log("tag = " + tag);
                // isDigitsOnly rejects signs and hex prefixes before Integer.decode. decode still
                // reads a leading zero as octal, so a tag of "010" would become 8.
                if (tag instanceof String && TextUtils.isDigitsOnly((String) tag)) {
                    int preset = Integer.decode((String) tag);
                    sendEqPreset(preset);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_decora_eq_source, null);

        eqButton1 = (Button) rootView.findViewById(R.id.btnEQ1);
        eqButton2 = (Button) rootView.findViewById(R.id.btnEQ2);
        eqButton3 = (Button) rootView.findViewById(R.id.btnEQ3);
        eqButton4 = (Button) rootView.findViewById(R.id.btnEQ4);
        eqButton5 = (Button) rootView.findViewById(R.id.btnEQ5);
        eqButton6 = (Button) rootView.findViewById(R.id.btnEQ6);

        // Keys start at 1, and refreshSelection matches the stored first band against these keys.
        buttonsByPreset.put(1, eqButton1);
        buttonsByPreset.put(2, eqButton2);
        buttonsByPreset.put(3, eqButton3);
        buttonsByPreset.put(4, eqButton4);
        buttonsByPreset.put(5, eqButton5);
        buttonsByPreset.put(6, eqButton6);

        eqButton1.setOnClickListener(clickListener);
        eqButton2.setOnClickListener(clickListener);
        eqButton3.setOnClickListener(clickListener);
        eqButton4.setOnClickListener(clickListener);
        eqButton5.setOnClickListener(clickListener);
        eqButton6.setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void e() {
        super.e();
        Logger.log("EQSourceFragment onSupportVisible");

        bleService.addUpdateListener(connectionListener);
        bleService.addDataListener(bleListener);

        String bleAddress = "";
        BleDevice device = bleService.getCurrentDevice();
        if (device != null) {
            bleAddress = device.getAddress();
        }
        // Sent after the listeners are attached, so a response arriving through them is not
        // missed.
        bleService.requestStoredStatus(bleAddress);
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        context = d0;
        // Creates the handler that both BLE listeners post to.
        handler = new PresetHandler(this);
        Logger.log("Decora EQ Source Fragment  onCreate");
    }

    @Override
    public void g() {
        super.g();
        Logger.log("EQSourceFragment onSupportInvisible");

        bleService.removeUpdateListener(connectionListener);
        bleService.removeDataListener(bleListener);
    }

    @Override
    public Context p() {
        return this.context;
    }

    /**
     * Main-looper handler that turns listener callbacks into UI work. It holds the fragment
     * through a WeakReference so queued messages do not keep the fragment reachable, and it drops
     * a message once the fragment has been collected.
     */
    private static final class PresetHandler extends Handler {

        /**
         * Distinct what codes; the values only need to differ from each other.
         */
        private static final int MSG_REFRESH_SELECTION = 100;
        private static final int MSG_REFRESH_CONNECTION = 104;

        private final WeakReference<DecoraEQSourceFragment_bk> fragmentRef;

        private PresetHandler(DecoraEQSourceFragment_bk fragment) {
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<DecoraEQSourceFragment_bk>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been garbage-collected, in which case the message is
            // discarded.
            final DecoraEQSourceFragment_bk fragment = fragmentRef.get();
            if (fragment == null)
                return;
            switch (msg.what) {
                case MSG_REFRESH_SELECTION:
                    fragment.refreshSelection();
                    break;
                case MSG_REFRESH_CONNECTION:
                    break;
            }
        }
    }
}
