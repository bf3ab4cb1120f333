/*
 * Shows playback buttons on a radial menu and a volume control for the BLE device the manager
 * reports as current. Menu taps become two-byte writes, and the volume buttons and slider send
 * volume commands. While the page is visible it listens for BLE data. Volume and system_state
 * packets from the current device become message codes on a main-thread handler. The handler then
 * resyncs the slider or checks the source mode, which can open a confirm dialog whose buttons post
 * further codes. The dialog field and the pending flag are shared between these paths.
 */
package com.jalrarix.monsterble.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import lib.util.common.AppUtil;
import lib.util.common.Logger;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.event.StartShowEQFragmentEvent;
import com.jalrarix.monsterble.view.RadialMenu;
import com.ti.ble.model.BleDevice;
import com.ti.ble.protocol.DataReceiveListener;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterDataActionType;
import com.ti.ble.protocol.MonsterGattServiceAttr;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;

import me.yokeyword.fragmentation.SupportFragment;
import org.greenrobot.eventbus.EventBus;

/**
 * PA player page: playback controls and volume.
 */

public class PAPlayerFragment extends SupportFragment {

    /**
     * Set from the host activity in onCreate and returned by getContext, so it is null before
     * onCreate runs.
     */
    private Context context;
    private View rootView;
    /**
     * Holds at most one confirm dialog at a time; cleared when a button is pressed or
     * dismissDialog runs.
     */
    private AlertDialog dialog;
    /**
     * Created in onCreate; bleListener posts to it, which works because the listener is only
     * registered in onSupportVisible, after onCreate.
     */
    private FragmentHandler handler;
    /**
     * Read by applySourceMode: true selects the USB player, false the SD player.
     */
    private boolean pending;
    private ImageView volumeSub, volumeAdd;
    private MultiSlider volumeSlider;
    private MonsterBleManager bleManager = MonsterBleManager.getInstance();
    /**
     * Shared by both volume buttons, which it tells apart by comparing the clicked view with
     * volumeAdd and volumeSub.
     */
    private View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
            v.startAnimation(animation);
            // Disables the tapped button for the length of the click animation, so taps during the
            // animation are ignored.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            //Do the actions
            int curr = volumeSlider.getProgress(), last = curr;
            // Steps by one and clamps to the slider range; for example, at progress 10 with max
            // 10, a tap on add leaves curr at 10 and nothing is sent.
            if (v == volumeAdd) {
                if (curr < volumeSlider.getMax()) {
                    curr++;
                }
            } else if (v == volumeSub) {
                if (curr > volumeSlider.getMin()) {
                    curr--;
                }
            }

            //Volume settings
            if (curr != last) {
                setVolume(curr);
                volumeSlider.setProgress(curr);
            }
        }
    };
    private DataReceiveListener bleListener = new DataReceiveListener() {
        @Override
        public void onDataReceived(String bleAddress, MonsterGattServiceAttr attr, byte[] value, int fromCallbackId, MonsterDataActionType type) {
            // Logs every packet before filtering, including ones from other devices.
            Logger.log("bleAddress = " + bleAddress + ", attr = " + attr + ", value = " + AppUtil.bytesToHex(value) + ", type = " + type);
            if (attr == null || TextUtils.isEmpty(bleAddress)) {
                return;
            }

            BleDevice bleDevice = bleManager.getCurrentDevice();
            if (bleDevice == null) {
                return;
            }
            // Ignores packets from any device other than the current one.
            if (!bleAddress.equals(bleDevice.getAddress())) {
                return;
            }

            // Work is passed to the handler, which runs on the main looper, so the UI updates
            // happen there whichever thread delivers this callback; other attributes are ignored.
            switch (attr) {
                case volume:
                    handler.sendEmptyMessage(102);
                    break;
                case system_state:
                    handler.sendEmptyMessage(101);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pa_player, null);
        RadialMenu radialMenu = (RadialMenu) rootView.findViewById(R.id.radialMenu);
        // The center circle plays, and four items around it send sync, next, stop and previous;
        // each item only forwards its action to sendAction.
        radialMenu.setCenterCircle(new RadialMenu.RadialMenuItem() {
            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_play;
            }

            @Override
            public String getText() {
                return "Play";
            }

            @Override
            public void onClick() {
                sendAction(PlayerAction.play);
            }
        });
        radialMenu.addItem(new RadialMenu.RadialMenuItem() {
            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_sync;
            }

            @Override
            public String getText() {
                return "Sync";
            }

            @Override
            public void onClick() {
                sendAction(PlayerAction.sync);
            }
        }); //Sync Action
        radialMenu.addItem(new RadialMenu.RadialMenuItem() {
            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_next;
            }

            @Override
            public String getText() {
                return "Next";
            }

            @Override
            public void onClick() {
                sendAction(PlayerAction.next);
            }
        }); //Next
        radialMenu.addItem(new RadialMenu.RadialMenuItem() {
            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_stop;
            }

            @Override
            public String getText() {
                return "Stop";
            }

            @Override
            public void onClick() {
                sendAction(PlayerAction.stop);
            }
        }); //Stop
        radialMenu.addItem(new RadialMenu.RadialMenuItem() {
            @Override
            public int getIcon() {
                return R.drawable.ic_pa_player_previous;
            }

            @Override
            public String getText() {
                return "Prev";
            }

            @Override
            public void onClick() {
                sendAction(PlayerAction.previous);
            }
        }); //Previous

        //Init volume control
        volumeSub = (ImageView) rootView.findViewById(R.id.volumeSub);
        volumeSub.setOnClickListener(volumeClickListener);
        volumeAdd = (ImageView) rootView.findViewById(R.id.volumeAdd);
        volumeAdd.setOnClickListener(volumeClickListener);
        volumeSlider = (MultiSlider) rootView.findViewById(R.id.multiSlider);
        // Volume is sent only when the touch ends, giving one write per drag rather than one per
        // movement.
        volumeSlider.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
            }

            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
                Logger.log("pa player pa volume onStopTrackingTouch value = " + value);
                setVolume(value);
            }
        });

        return rootView;
    }

    /**
     * Returns the activity stored in onCreate instead of asking the framework.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Page visible state callback
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        Logger.log("PAPlayerFragment onSupportVisible");

        //Add Bluetooth data listener
        bleManager.addDataListener(bleListener);

        //Synchronize volume information
        syncVolume();
    }

    /**
     * Initialize data Page onCreate State callback
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = _mActivity;
        handler = new FragmentHandler(this);
    }

    /**
     * Page Invisible State Callback
     */
    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();

        Logger.log("PAPlayerFragment onSupportInvisible");

        //Removed Bluetooth data listener
        bleManager.removeDataListener(bleListener);
    }

    /**
     * Setting waiting state
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Get Waiting Status
     */
    public boolean isPending() {
        return pending;
    }

    /**
     * Does nothing without a current device; for example, play writes the bytes 0x10 and 0x01 to
     * the current address.
     */
    private void sendAction(PlayerAction action) {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice == null) {
            return;
        }
        bleManager.writeTwoBytes(bleDevice.getAddress(), action.getCmd1(), action.getCmd2());
    }

    /**
     * Confirmation dialog: sends okWhat or cancelWhat to the handler when a button is pressed
     */
    private void showConfirmDialog(String tip, final int okWhat, final int cancelWhat) {
        // If a dialog is already showing, the new request and its codes are dropped rather than
        // stacked.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder build = new AlertDialog.Builder(context, R.style.my_dialog);
        if (tip != null) {
            build.setMessage(tip);
        }
        // Not cancelable, so only the two buttons close it, and each posts its code when that code
        // is above zero.
        build.setCancelable(false);
        build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PAPlayerFragment.this.dialog = null;
                // A code of zero or less means the button only closes the dialog.
                if (cancelWhat > 0) {
                    handler.sendEmptyMessage(cancelWhat);
                }
            }
        });
        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PAPlayerFragment.this.dialog = null;
                if (okWhat > 0) {
                    handler.sendEmptyMessage(okWhat);
                }
            }
        });

        dialog = build.create();
        dialog.show();
    }

    /**
     * Sending Volume Commands
     */
    private void setVolume(int volume) {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        // Without a current device the address stays empty and the command is still passed to the
        // manager.
        String bleAddress = "";
        if (bleDevice != null) {
            bleAddress = bleDevice.getAddress();
        }
        // The cast keeps the low 8 bits; for example, 200 is sent as the signed byte -56 (bit
        // pattern 0xC8).
        bleManager.setVolume(bleAddress, (byte) volume);
    }

    /**
     * Switches to the USB player when pending, otherwise to the SD player, unless already in that mode
     */
    private void applySourceMode() {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice == null) {
            return;
        }
        // Expects the device to carry a stored status; getSourceMode is called on it without a
        // null check.
        MonsterStoredDataStatus storedDataStatus = bleDevice.getStoredDataStatus();
        boolean doPlay = isPending();
        MonsterStoredDataStatus.MSDSSourceMode sourceMode = storedDataStatus.getSourceMode();
        // Writes only when the device is not already in the target mode; for example, pending true
        // while in USB mode sends nothing.
        if (doPlay) {
            if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeUSBPlayer) {
                bleManager.switchToUsbPlayer(bleDevice.getAddress());
            }
        } else {
            if (sourceMode != MonsterStoredDataStatus.MSDSSourceMode.MSDSSouceModeSDPlayer) {
                bleManager.switchToSdPlayer(bleDevice.getAddress());
            }
        }
    }

    /**
     * Dismiss Dialog
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Pop Confirmation Dialog: OK asks the host page to show its EQ page (310), cancel applies the source mode (300)
     */
    private void showPopDialog() {
        // OK posts 310, which the handler turns into an EQ page event; cancel posts 300, which
        // applies the source mode.
        showConfirmDialog(getString(R.string.pa_player_do_pop), 310, 300);
    }

    /**
     * Refresh Play State Handling
     */
    private void refreshPlayState() {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice == null) {
            return;
        }
        //Whether to pop up the dialog is judged according to the status information
        MonsterStoredDataStatus status = bleDevice.getStoredDataStatus();
        MonsterStoredDataStatus.MSDSSourceMode sourceMode = status.getSourceMode();
        // Both player modes close any open dialog; any other mode asks through the dialog, and
        // repeated system_state packets do not open a second one.
        switch (sourceMode) {
            case MSDSSouceModeUSBPlayer:
            case MSDSSouceModeSDPlayer:
                //Player modes: dismiss dialog
                dismissDialog();
                break;
            default:
                showPopDialog();
                break;
        }
    }

    /**
     * Synchronize Volume: Synchronize UI controls according to storage data
     */
    private void syncVolume() {
        BleDevice bleDevice = bleManager.getCurrentDevice();
        if (bleDevice == null) {
            return;
        }
        MonsterStoredDataStatus storedDataStatus = bleDevice.getStoredDataStatus();
        // Moves the slider directly to the stored volume; this call does not send a volume command
        // back.
        volumeSlider.setProgress(storedDataStatus.getVolume());
    }

    /**
     * Main-thread handler holding a weak reference to the fragment
     */
    private static class FragmentHandler extends Handler {

        /**
         * A weak reference lets messages that are still queued skip a fragment that has been
         * garbage collected; handleMessage then drops the message.
         */
        private final WeakReference<PAPlayerFragment> fragmentRef;

        private FragmentHandler(PAPlayerFragment fragment) {
            // Bound to the main looper, so every message is handled on the UI thread.
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PAPlayerFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // 310 and 300 come from the dialog buttons, 101 and 102 from bleListener; any other
            // code is ignored.
            switch (msg.what) {
                case 310:
                    EventBus.getDefault().post(new StartShowEQFragmentEvent());
                    break;
                case 300:
                    fragment.applySourceMode();
                    break;
                case 101:
                    fragment.refreshPlayState();
                    break;
                case 102:
                    fragment.syncVolume();
                    break;
            }
        }
    }

    /**
     * Each action is a fixed pair of bytes written by sendAction; play, stop and sync share the
     * first byte 0x10, and previous and next share 0x20.
     */
    private enum PlayerAction {

        play((byte) 0x10, (byte) 0x01), //play
        stop((byte) 0x10, (byte) 0x03), //stop
        sync((byte) 0x10, (byte) 0x04), //sync
        previous((byte) 0x20, (byte) 0x01), //previous
        next((byte) 0x20, (byte) 0x02); //next

        private final byte cmd1;
        private final byte cmd2;

        PlayerAction(byte cmd1, byte cmd2) {
            this.cmd1 = cmd1;
            this.cmd2 = cmd2;
        }

        public byte getCmd1() {
            return cmd1;
        }

        public byte getCmd2() {
            return cmd2;
        }
    }
}
