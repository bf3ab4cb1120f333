/*
 * Shows each connected BLE device from the mesh as a RecyclerView row with name, signal strength,
 * model icon, master/slave label, battery, power switch and volume controls, and sends the user's
 * changes to MonsterBleManager. The row list is built from the mesh's name-sorted devices, with
 * primary devices moved to the front. refreshDevices rebuilds that list, and AdapterHandler then
 * notifies the view 200 ms later. About 500 ms after that it tries to show a rename tooltip
 * anchored on the first row. Each DeviceViewHolder has its own main-looper handler that animates
 * charging, opens a device on icon taps and re-enables the power switch after a command. Listeners
 * are detached while a row is bound, so filling the switch and slider from stored state sends
 * nothing back to the device.
 */
package com.jalrarix.monsterble.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.monsterble.R;
import com.jalrarix.monsterble.TypeFaceUtil;
import com.jalrarix.monsterble.event.EventItemControlled;
import com.jalrarix.monsterble.event.EventShowEzplayTips;
import com.jalrarix.monsterble.event.StartSingleControlledDeviceMainFragmentEvent;
import com.jalrarix.monsterble.fragment.GroupFragment;
import com.jalrarix.monsterble.fragment.TBEzplayFragment;
import com.ti.ble.model.BleDevice;
import com.ti.ble.model.BleDeviceState;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterBleManager;
import com.ti.ble.protocol.MonsterStoredDataStatus;

import lib.util.common.Logger;
import lib.util.common.PrefUtil;
import org.greenrobot.eventbus.EventBus;

import io.apptik.widget.MultiSlider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

	private final Context context;
	private LayoutInflater inflater;
	private MonsterBleManager bleProtocol = MonsterBleManager.getInstance();
	/**
	 * Rebuilt by the constructor and refreshDevices; getDevice returns null for a position past
	 * its end.
	 */
	private List<BleDevice> devices;

	/**
	 * Whichever holder was most recently bound at position 0; AdapterHandler uses it as the
	 * tooltip anchor.
	 */
	private DeviceViewHolder firstHolder;
	private AdapterHandler handler;

	/**
	 * Uses the same filtering as refreshDevices, but it keeps only connected devices, ignores the
	 * pending device and schedules no refresh.
	 */
	public DeviceAdapter(Context context) {

		inflater = LayoutInflater.from(context);
		this.context = context;
		handler = new AdapterHandler(this);

		if (bleProtocol.getMeshInfo() != null) {
			devices = new ArrayList<BleDevice>();
			for (BleDevice bleDevice : bleProtocol.getMeshInfo().getDevicesSortedByName()) {
				if (bleDevice != null && bleProtocol.isConnected(bleDevice.getAddress())) {
					// Primaries are inserted at index 0, so when there are several, the one met
					// last ends up first: primaries A then B give [B, A, ...].
					if (bleDevice.isPrimary())
						devices.add(0, bleDevice);
					else
						devices.add(bleDevice);
				}
			}
		} else
			devices = new ArrayList<BleDevice>();
	}

	/**
	 * These fields are static and shared by every adapter instance. tipPending guards the single
	 * EventShowEzplayTips for the current tip.
	 */
	private static com.tooltip.Tooltip tooltip;
	private static boolean tipPending = true;

	/**
	 * Attached to the fragment's first-start tip button only while a tooltip built by showTips is
	 * up; a tap hides the button and closes the tooltip.
	 */
	private View.OnClickListener tipClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Logger.log("dismiss");

			TBEzplayFragment.firstStartTipButton.setVisibility(View.GONE);
			TBEzplayFragment.firstStartTipButton.setOnClickListener(null);
			// The flag is read and cleared before dismissTips, so EventShowEzplayTips is posted at
			// most once even if the dismiss listener below also runs.
			boolean isPending = false;
			if (tipPending) {
				tipPending = false;
				isPending = true;
			}
			dismissTips();

			if (isPending)
				EventBus.getDefault().post(new EventShowEzplayTips());
		}
	};

	/**
	 * Does nothing for a null holder, when the "show_tips_on_ezplay" preference is true, or while
	 * a tooltip already exists. Because the tooltip field is static, only one tooltip exists
	 * across all adapters until dismissTips clears it.
	 */
	private synchronized void showTips(final DeviceViewHolder holder) {
		if (holder == null)
			return;
		boolean hadShownTips = (Boolean) PrefUtil.get(context, "show_tips_on_ezplay", false);
		Logger.log("showTips-->hadShown = " + hadShownTips);
		if (hadShownTips)
			return;
		if (tooltip == null) {

			Logger.log("showTips is ready");
			// Re-armed for each new tooltip, so the first dismissal of this tooltip, by button or
			// by tooltip, posts EventShowEzplayTips once.
			tipPending = true;
			if (TBEzplayFragment.firstStartTipButton != null) {
				TBEzplayFragment.firstStartTipButton.setVisibility(View.VISIBLE);
				TBEzplayFragment.firstStartTipButton.setOnClickListener(tipClickListener);
			}

			// The tooltip is anchored below the row's name text. It can't be cancelled by back or
			// outside taps, only by a click on it or by dismissTips.
			com.tooltip.Tooltip.Builder builder = new com.tooltip.Tooltip.Builder(holder.nameText, R.style.Tooltip1);
			builder.setCancelable(false);
			builder.setOnDismissListener(new com.tooltip.OnDismissListener() {

				@Override
				public void onDismiss() {
					if (TBEzplayFragment.firstStartTipButton != null) {
						TBEzplayFragment.firstStartTipButton.setVisibility(View.GONE);
						TBEzplayFragment.firstStartTipButton.setOnClickListener(null);
					}
					Logger.log("dismiss");
					// Clears the static tooltip reference so a later showTips call can build a new
					// one.
					dismissTips();
					if (tipPending) {
						tipPending = false;
						EventBus.getDefault().post(new EventShowEzplayTips());
					}
				}
			});
			builder.setDismissOnClick(true);
			builder.setGravity(Gravity.BOTTOM);
			builder.setText(R.string.tips_rename);
			tooltip = builder.show();
		}
	}

	@Override
	public int getItemCount() {
		return devices == null ? 0 : devices.size();
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder holder, int position) {

		// A position past the list's end yields null, and the row is then left with its previous
		// contents.
		BleDevice bleDevice = getDevice(position);
		if (bleDevice == null) {
			Logger.log("bleDevice is null ");
			return;
		}

		MonsterStoredDataStatus status = bleDevice.getStoredDataStatus();
		holder.setDevice(bleDevice);
		holder.nameText.setText(bleDevice.getName());
		holder.rssiText.setText("Strength:" + bleDevice.getAverageRssi() + "dB");

		BleDeviceState bleDeviceState = bleDevice.getDeviceState();
		// A device is labelled master when its pid equals its group id, otherwise slave.
		boolean isMaster = bleDeviceState.getPid() == bleDeviceState.getGroupId();
		int masterSlaveTextId = isMaster ? R.string.master : R.string.slave;
		holder.masterSlaveText.setText(masterSlaveTextId);

		// The icon follows the manager's config type for this address. For GloAndSolaraFlame, a
		// state model code of 1835008 picks the torch-flame icon instead of the flame icon.
		MonsterBleDeviceConfigType deviceType = bleProtocol.getConfigType(bleDevice.getAddress());
		if (deviceType == MonsterBleDeviceConfigType.Solara || deviceType == MonsterBleDeviceConfigType.GloAndSolaraFlame) {
			int flameSmallIconId = R.drawable.monster_ic_solara_flame;
			int normalIconId = R.drawable.monster_ic_solara;
			int smallIconId = deviceType == MonsterBleDeviceConfigType.GloAndSolaraFlame ? flameSmallIconId : normalIconId;
			if (deviceType == MonsterBleDeviceConfigType.GloAndSolaraFlame && bleDeviceState != null
					&& bleDeviceState.getModelCode() == 1835008)
				smallIconId = R.drawable.monster_ic_torch_flame;
			holder.modelImage.setImageResource(smallIconId);
		} else if (deviceType == MonsterBleDeviceConfigType.RR4 || deviceType == MonsterBleDeviceConfigType.RR4ANZ) {
			holder.modelImage.setImageResource(R.drawable.monster_ic_rr4);
		} else if (deviceType == MonsterBleDeviceConfigType.RRx || deviceType == MonsterBleDeviceConfigType.RRxChange) {

			if (deviceType == MonsterBleDeviceConfigType.RRxChange)
				holder.modelImage.setImageResource(R.drawable.monster_ic_rrx_change);
			else
				holder.modelImage.setImageResource(R.drawable.monster_ic_rrx);
		} else if (deviceType == MonsterBleDeviceConfigType.RR270) {
			holder.modelImage.setImageResource(R.drawable.monster_ic_rr270);

		} else if (deviceType == MonsterBleDeviceConfigType.PAX600)
			holder.modelImage.setImageResource(R.drawable.monster_ic_pax600);
		else if (deviceType == MonsterBleDeviceConfigType.RR360)
			holder.modelImage.setImageResource(R.drawable.monster_ic_rr360);
		else if (deviceType == MonsterBleDeviceConfigType.PA)
			holder.modelImage.setImageResource(R.drawable.monster_ic_pa);
		else if (deviceType == MonsterBleDeviceConfigType.Retro || deviceType == MonsterBleDeviceConfigType.Decora
				|| deviceType == MonsterBleDeviceConfigType.LiuRetro)
			holder.modelImage.setImageResource(R.drawable.monster_ic_decora);

		else {
			// Unmatched types fall back to the manager-wide model flags, and then to the Glo icon.
			if (bleProtocol.isRR360()) {
				holder.modelImage.setImageResource(R.drawable.monster_ic_rr360);
			} else if (bleProtocol.isRR270()) {
				holder.modelImage.setImageResource(R.drawable.monster_ic_rr270);
			} else {
				holder.modelImage.setImageResource(R.drawable.monster_ic_glo);
			}
		}

		boolean isAvailable = bleProtocol.isConnected(bleDevice.getAddress());
		boolean isPoweredOff = status.isPowerFlag();
		// Detached so that the setChecked and setProgress calls below don't run onCheckedChanged
		// or the slider listener and send commands.
		holder.setListenersEnabled(false);

		// The pending device is shown as unavailable, even if connected, when connectCount is 2,
		// 5, 6 or 9 and MonsterBleManager.isNearbyDevice is false for it.
		if ((GroupFragment.connectCount == 2 || GroupFragment.connectCount == 5 || GroupFragment.connectCount == 6 || GroupFragment.connectCount == 9)
				&& !MonsterBleManager.isNearbyDevice(GroupFragment.pendingDevice))
			if (GroupFragment.pendingDevice != null && GroupFragment.pendingDevice.getAddress().equals(bleDevice.getAddress()))
				isAvailable = false;
		// Unavailable rows are greyed out with the switch off and disabled, and the slider is at
		// minimum. Any pending re-enable message is cancelled and the notified flag is cleared, so
		// the switch stays disabled until the row is bound as available again.
		if (!isAvailable) {
			holder.setRowEnabled(false, position);
			holder.powerSwitch.setEnabled(false);
			holder.handler.removeMessages(2500);
			status.setNotified(false);
			holder.powerSwitch.setChecked(false);
			holder.volumeSlider.setProgress(holder.volumeSlider.getMin());
		} else {
			holder.setRowEnabled(true, position);
			// Starts the 3.5 s check that re-enables the power switch if an earlier command left
			// it disabled.
			holder.resetTimeout();
			// The switch shows on unless the power flag is set; with the flag set, the slider
			// shows its minimum instead of the stored volume.
			holder.powerSwitch.setChecked(!isPoweredOff);
			// Must follow setChecked because it reads the switch's checked state.
			holder.updateVolumeEnabled();
			holder.volumeSlider.setProgress(isPoweredOff ? holder.volumeSlider.getMin() : status.getVolumeLevel());
		}

		// Battery is not updated in PA, Retro/Decora or LiuRetro modes, where the holder
		// constructor hid the battery views.
		if (!bleProtocol.isRetroAndDecora() && !bleProtocol.isLiuRetro() && !bleProtocol.isPA())
			holder.updateBattery(isAvailable, status);

		holder.setListenersEnabled(true);

		if (position == 0)
			firstHolder = holder;
	}

	@Override
	public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int arg1) {
		View view = inflater.inflate(R.layout.fragment_tb_ezplay_listview_item, viewGroup, false);

		DeviceViewHolder holder = new DeviceViewHolder(this, view);
		return holder;
	}

	public BleDevice getDevice(int position) {
		// Negative positions are not checked here.
		if (position < devices.size()) {
			return devices.get(position);
		} else {
			return null;
		}
	}

	/**
	 * Drops the static reference even when the tooltip is already hidden, which allows showTips to
	 * create a new one.
	 */
	public void dismissTips() {
		if (tooltip != null) {
			if (tooltip.isShowing())
				tooltip.dismiss();
			tooltip = null;
		}
	}

	public static class DeviceViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

		private BleDevice device;
		private MonsterBleManager bleProtocol = MonsterBleManager.getInstance();

		private final Context context;
		private ImageView volumeSub, volumeAdd;
		private SwitchCompat powerSwitch;
		private MultiSlider volumeSlider;

		private ImageView modelImage;
		private TextView standbyText, batteryText, rssiText;
		private ImageView batteryImage;
		private ViewHolderHandler handler;
		private TextView nameText, masterSlaveText;

		/**
		 * Holds the holder weakly, so delayed messages don't keep a recycled row alive; a message
		 * that arrives after collection is ignored. It handles what 400 (charging animation tick),
		 * 1000 (open device) and 2500 (power switch re-enable check).
		 */
		private static class ViewHolderHandler extends Handler {

			private final WeakReference<DeviceViewHolder> ref;

			private ViewHolderHandler(DeviceViewHolder holder) {
				super(Looper.getMainLooper());
				ref = new WeakReference<DeviceViewHolder>(holder);
			}

			@Override
			public void handleMessage(Message msg) {

				DeviceViewHolder holder = ref.get();

				if (holder == null)
					return;

				if (msg.what == 400) {
					// Removing queued ticks first keeps only one 800 ms chain running, even when
					// updateBattery has queued more on each bind.
					removeMessages(400);
					// while charging, step the battery icon up to full and restart from the current level
					if (holder.device != null) {
						int lastBatteryLevel = holder.device.getStoredDataStatus().getSourceIndex();
						// With a stored index of 7 the icon shows 8, 9, 10, then 11 exceeds 10 and
						// it restarts at 7. The loop reschedules itself until updateBattery
						// removes message 400.
						if (++holder.batteryLevel < lastBatteryLevel || holder.batteryLevel > 10)
							holder.batteryLevel = lastBatteryLevel;
						holder.batteryImage.setImageLevel(holder.batteryLevel);
					}

					sendEmptyMessageDelayed(400, 800);
				} else if (msg.what == 1000)
					holder.connectDevice();
				else if (msg.what == 2500) {
					removeMessages(2500);
					// Only acts when the switch is currently disabled.
					boolean isFitlerTimeout = !holder.powerSwitch.isEnabled();
					if (isFitlerTimeout) {
						// In mesh mode, a device notification since the last check keeps the
						// switch disabled for another 3.5 s and clears the flag. For example, one
						// notification delays re-enabling from 3.5 s to 7 s after the command.
						if (holder.bleProtocol.isMeshMode()) {
							if (holder.device.getStoredDataStatus().isNotified()) {
								isFitlerTimeout = false;
								holder.device.getStoredDataStatus().setNotified(false);
								sendEmptyMessageDelayed(2500, 3500);
							}
						}

						holder.powerSwitch.setEnabled(isFitlerTimeout);
					}
				}
			}
		}

		/**
		 * Only in special-model mode and only for a connected device: makes it the manager's
		 * current device and posts the event that opens the single-device screen.
		 */
		private void connectDevice() {
			if (bleProtocol.isSpecialModel()) {
				if (device != null && bleProtocol.isConnected(device.getAddress())) {
					bleProtocol.setCurrentDevice(device);
					EventBus.getDefault().post(new StartSingleControlledDeviceMainFragmentEvent());
				}
			}
		}

		/**
		 * Builds a rename dialog showing the current name with an edit field for the new one.
		 */
		private void showRenameDialog(String name) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			View editLayout = inflater.inflate(R.layout.dialog_rename, null);
			TextView currentName = (TextView) editLayout.findViewById(R.id.txtCurrentName);
			currentName.setText(name);

			final EditText newName = (EditText) editLayout.findViewById(R.id.editNewName);
			newName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String name = s.toString();
					// When the text reaches 12 characters, everything from index 11 is deleted:
					// typing "abcdefghijkl" leaves "abcdefghijk" and shows a toast.
					if (name.length() >= 12) {
						s.delete(11, s.length());
						Toast.makeText(context, R.string.rename_max_14_chars, Toast.LENGTH_SHORT).show();
					}
				}
			});

			builder.setView(editLayout);
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A name longer than 12 characters is cut to its first 11. The name is then
					// set on the model and the row label, written to the device with writeText and
					// stored with saveDeviceName.
					String name = newName.getText().toString();
					if (name.length() > 12)
						name = name.substring(0, 11);
					device.setName(name);
					nameText.setText(name);

					bleProtocol.writeText(device.getAddress(), name);
					bleProtocol.saveDeviceName(device.getAddress(), name);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		/**
		 * Called first in each bind, so the listeners below act on the device of the row the
		 * holder now shows.
		 */
		public void setDevice(BleDevice bleDevice) {
			this.device = bleDevice;
		}

		@SuppressWarnings("deprecation")
		public void setRowEnabled(boolean enabled, int position) {

			// Enabled rows alternate by position, black for odd and tungsten for even (position 3
			// is black); disabled rows are light grey. The power switch is left to the caller.
			int resId = enabled ? (position % 2 != 0 ? R.color.black : R.color.monster_bg_tungsten) : R.color.lightgray;
			itemView.setBackgroundColor(context.getResources().getColor(resId));
			volumeSlider.setEnabled(enabled);
			volumeSub.setEnabled(enabled);
			volumeAdd.setEnabled(enabled);

			masterSlaveText.setEnabled(enabled);
			nameText.setEnabled(enabled);
		}

		/**
		 * -1 means no charging frame has been shown yet; the first charging update sets it to the
		 * stored index.
		 */
		int batteryLevel = -1;

		public void updateBattery(boolean isAvailable, MonsterStoredDataStatus status) {

			if (!isAvailable) {
				batteryImage.setImageResource(R.drawable.monster_ic_battery_new_error);
				batteryText.setVisibility(View.INVISIBLE);
			} else {
				batteryImage.setImageResource(R.drawable.battery_level);
				batteryText.setVisibility(View.VISIBLE);
				int sourceIndex = status.getSourceIndex();
				// The index is capped at 10 and shown as tenths: 7 shows 70%. A negative index
				// leaves the text unchanged.
				if (sourceIndex > 10)
					sourceIndex = 10;

				if (sourceIndex >= 0)
					batteryText.setText(context.getString(R.string.battery_capacity_percent, sourceIndex * 10));

				// While charging, the icon starts at the animation level and message 400 steps it
				// every 800 ms. Otherwise the tick loop is stopped and the icon shows the stored
				// level, or an error icon if the level is negative.
				if (status.isCharging() == true) {

					if (batteryLevel < 0)
						batteryLevel = sourceIndex;
					batteryImage.setImageLevel(batteryLevel);
					handler.sendEmptyMessageDelayed(400, 800);
				} else {
					handler.removeMessages(400);
					if (sourceIndex >= 0)
						batteryImage.setImageLevel(sourceIndex);
					else {
						batteryImage.setImageResource(R.drawable.monster_ic_battery_new_error);
						batteryText.setVisibility(View.INVISIBLE);
					}
				}
			}
		}

		public DeviceViewHolder(DeviceAdapter deviceAdapter, View view) {
			super(view);

			// The handler is created before any listener that posts to it.
			context = deviceAdapter.getContext();
			this.handler = new ViewHolderHandler(this);
			modelImage = (ImageView) view.findViewById(R.id.imgModel);

			// The tap-to-open listener is attached only if the model was special when the
			// holder was created.
			if (bleProtocol.isSpecialModel()) {
				modelImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Animation viewAnim = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);
						v.startAnimation(viewAnim);
						handler.sendEmptyMessage(1000);
					}
				});
			}

			batteryImage = (ImageView) view.findViewById(R.id.imgBattery);
			batteryText = (TextView) view.findViewById(R.id.txtBattery);
			standbyText = (TextView) view.findViewById(R.id.txtStandbyOn);
			rssiText = (TextView) view.findViewById(R.id.txtSignalRSSI);
			nameText = (TextView) view.findViewById(R.id.txtName);
			// The power switch listener attached here is later removed and re-attached around each
			// bind by setListenersEnabled.
			nameText.setOnLongClickListener(nameLongClickListener);

			volumeSlider = (MultiSlider) view.findViewById(R.id.multiSlider);
			masterSlaveText = (TextView) view.findViewById(R.id.txtMasterOrSlave);
			powerSwitch = (SwitchCompat) view.findViewById(R.id.switchOn);
			powerSwitch.setOnCheckedChangeListener(this);

			// The master/slave label is hidden in RR4, RR4ANZ, PA, Retro/Decora and LiuRetro
			// modes. Battery views are hidden only in PA, Retro/Decora and LiuRetro modes,
			// matching the bind-time check.
			if (bleProtocol.isRR4() || bleProtocol.isRr4Anz() || bleProtocol.isPA() || bleProtocol.isRetroAndDecora() || bleProtocol.isLiuRetro())
				masterSlaveText.setVisibility(View.INVISIBLE);
			else
				masterSlaveText.setVisibility(View.VISIBLE);
			if (bleProtocol.isPA() || bleProtocol.isRetroAndDecora() || bleProtocol.isLiuRetro()) {
				batteryImage.setVisibility(View.INVISIBLE);
				batteryText.setVisibility(View.INVISIBLE);
			} else {
				batteryImage.setVisibility(View.VISIBLE);
				batteryText.setVisibility(View.VISIBLE);
			}

			volumeSub = (ImageView) view.findViewById(R.id.volumeSub);
			volumeAdd = (ImageView) view.findViewById(R.id.volumeAdd);
			volumeSub.setOnClickListener(volumeClickListener);
			volumeAdd.setOnClickListener(volumeClickListener);

			TypeFaceUtil.applyTypeface(context, batteryText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
			TypeFaceUtil.applyTypeface(context, nameText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
			TypeFaceUtil.applyTypeface(context, standbyText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
			TypeFaceUtil.applyTypeface(context, rssiText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);
			TypeFaceUtil.applyTypeface(context, masterSlaveText, TypeFaceUtil.TypeFaceMode.HelveticaNeueMedium);

		}

		/**
		 * Touching the slider posts EventItemControlled. The volume is sent only on release, as
		 * the reported value cast to a byte, so dragging doesn't send a stream of commands.
		 */
		private MultiSlider.OnTrackingChangeListener sliderListener = new MultiSlider.OnTrackingChangeListener() {

			@Override
			public void onStartTrackingTouch(MultiSlider sl, MultiSlider.Thumb tmb, int position) {
				EventBus.getDefault().post(new EventItemControlled());
			}

			@Override
			public void onStopTrackingTouch(MultiSlider sl, MultiSlider.Thumb tmb, int position) {
				if (device == null)
					return;
				bleProtocol.setVolume(device.getAddress(), (byte) position);
			}
		};

		private View.OnClickListener volumeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped button is disabled for the length of its click animation, which
				// blocks rapid repeat taps.
				final View mView = v;
				Animation viewAnim = AnimationUtils.loadAnimation(context, R.anim.anim_view_click);

				v.startAnimation(viewAnim);
				viewAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mView.setEnabled(false);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mView.setEnabled(true);
					}
				});

				if (device == null)
					return;

				int volume = volumeSlider.getProgress();
				Logger.log("volume = " + volume);
				boolean isVolumeChanged = false;
				// Steps the volume by one within the slider's min and max. At a limit nothing is
				// sent: at max, the add button does nothing.
				if (v == volumeAdd) {
					if (volume < volumeSlider.getMax()) {
						volume += 1;
						isVolumeChanged = true;
					}
				} else if (v == volumeSub) {
					if (volume > volumeSlider.getMin()) {
						volume -= 1;
						isVolumeChanged = true;
					}
				}

				if (isVolumeChanged) {
					bleProtocol.setVolume(device.getAddress(), (byte) volume);
					volumeSlider.setProgress(volume);
					EventBus.getDefault().post(new EventItemControlled());
				}
			}
		};

		/**
		 * Swapped off and on around binding; while off, programmatic switch and slider changes
		 * produce no callbacks.
		 */
		public void setListenersEnabled(boolean enabled) {
			volumeSlider.setOnTrackingChangeListener(enabled ? sliderListener : null);
			powerSwitch.setOnCheckedChangeListener(enabled ? this : null);
		}

		/**
		 * Posts EventItemControlled and opens the rename dialog with the device's current name.
		 */
		private View.OnLongClickListener nameLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				EventBus.getDefault().post(new EventItemControlled());
				showRenameDialog(device.getName());
				return true;
			}
		};

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (device == null)
				return;
			// Standby is sent as the inverse of the switch state. The switch is disabled until
			// message 2500 re-enables it, which keeps commands from overlapping.
			if (buttonView == powerSwitch) {
				EventBus.getDefault().post(new EventItemControlled());
				updateVolumeEnabled();

				powerSwitch.setEnabled(false);

				bleProtocol.setStandby(device.getAddress(), !isChecked);

				boolean isMesh = bleProtocol.isMeshMode();
				// Outside mesh mode, turning on clears the device config and turning off also
				// sends volume 0. In both modes, turning off moves the slider to its minimum.
				if (isChecked) {
					if (!isMesh)
						bleProtocol.clearConfig(device.getAddress());
				} else {
					if (!isMesh)
						bleProtocol.setVolume(device.getAddress(), (byte) 0x00);
					volumeSlider.setProgress(volumeSlider.getMin());
				}

				// Restarts the 3.5 s re-enable timer from this tap.
				handler.removeMessages(2500);
				handler.sendEmptyMessageDelayed(2500, 3500);
			}
		}

		/**
		 * Doesn't cancel an earlier check; extra queued 2500 messages are removed when the first
		 * one is handled.
		 */
		public void resetTimeout() {
			handler.sendEmptyMessageDelayed(2500, 3500);
		}

		/**
		 * Volume slider and buttons follow the power switch, so they are usable only while it is
		 * on.
		 */
		public void updateVolumeEnabled() {
			boolean enabled = powerSwitch.isChecked();
			volumeSlider.setEnabled(enabled);
			volumeSub.setEnabled(enabled);
			volumeAdd.setEnabled(enabled);
		}

	}

	/**
	 * Message 230 refreshes the list and schedules 240 for 500 ms later, which tries to show the
	 * tip on the row last bound at position 0. Removing queued copies first collapses repeated
	 * requests into one.
	 */
	private static class AdapterHandler extends Handler {

		private final WeakReference<DeviceAdapter> ref;

		private AdapterHandler(DeviceAdapter adapter) {
			super(Looper.getMainLooper());
			ref = new WeakReference<DeviceAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceAdapter adapter = ref.get();
			if (adapter == null)
				return;

			if (msg.what == 230) {
				removeMessages(230);
				adapter.notifyDataSetChanged();
				sendEmptyMessageDelayed(240, 500);
			} else if (msg.what == 240) {
				removeMessages(240);
				adapter.showTips(adapter.firstHolder);
			}
		}
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Unlike the constructor, when connectCount is 2, 5, 6 or 9 this keeps the pending device even
	 * if it is not connected, and marks it for retry. Binding then greys that row out if the
	 * device is not nearby. Every other device is kept only while connected.
	 */
	public void refreshDevices() {
		if (bleProtocol.getMeshInfo() != null) {
			devices = new ArrayList<BleDevice>();
			for (BleDevice bleDevice : bleProtocol.getMeshInfo().getDevicesSortedByName()) {
				if (bleDevice != null) {
					if (GroupFragment.pendingDevice != null
							&& GroupFragment.pendingDevice.getAddress().equals(bleDevice.getAddress())) {
						if (GroupFragment.connectCount == 2 || GroupFragment.connectCount == 5
								|| GroupFragment.connectCount == 6 || GroupFragment.connectCount == 9) {
							bleDevice.setRetryNeeded(true);
							if (bleDevice.isPrimary())
								devices.add(0, bleDevice);
							else
								devices.add(bleDevice);
						} else if (bleProtocol.isConnected(bleDevice.getAddress())) {
							if (bleDevice.isPrimary())
								devices.add(0, bleDevice);
							else
								devices.add(bleDevice);
						}
					} else if (bleProtocol.isConnected(bleDevice.getAddress())) {
						if (bleDevice.isPrimary())
							devices.add(0, bleDevice);
						else
							devices.add(bleDevice);
					}
				}

			}
		} else
			devices = new ArrayList<BleDevice>();

		// Debounces: each call replaces the queued refresh. Three calls within 100 ms give one
		// notifyDataSetChanged about 200 ms after the last call.
		handler.removeMessages(230);
		handler.sendEmptyMessageDelayed(230, 200);
	}
}
