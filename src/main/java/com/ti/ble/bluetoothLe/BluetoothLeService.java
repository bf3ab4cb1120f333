/*
 * Manages BLE GATT client connections to several devices at once, with one BluetoothGatt per
 * device address, inside an Android bound service. Connects are serialized by a lock: connect sets
 * busyConnecting and posts to ServiceHandler on the main looper, which starts the connection and a
 * 15 s timeout. Connection-state callbacks, service discovery, closes or the timeout later post
 * MSG_CLEAR_BUSY_CONNECT to release the lock. Reads, writes and notification changes are queued in
 * payloadQueue and run one at a time on a pool thread, each waiting on the shared busy flag that
 * the GATT callbacks clear. Results leave the service only as broadcast intents limited to one
 * package; initialize must succeed before connecting.
 */
package com.ti.ble.bluetoothLe;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import lib.util.common.Logger;

import com.common.threadpool.TaskExecutor;
import com.common.threadpool.ThreadPools;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	/**
	 * Actions of the broadcasts sent below. Every broadcast carries EXTRA_ADDRESS and
	 * EXTRA_STATUS. The three ACTION_DATA_ ones add EXTRA_UUID as a string and EXTRA_DATA as the
	 * characteristic's byte array, while ACTION_GATT_READ_RSSI puts the RSSI in EXTRA_DATA as an
	 * int.
	 */
	public final static String ACTION_GATT_CONNECTED = "monster.ble.bluetoothle.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "monster.ble.bluetoothle.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "monster.ble.bluetoothle.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_NOTIFY = "monster.ble.bluetoothle.ACTION_DATA_NOTIFY";
	public final static String ACTION_DATA_WRITE = "monster.ble.bluetoothle.ACTION_DATA_WRITE";
	public final static String ACTION_DATA_READ = "monster.ble.bluetoothle.ACTION_DATA_READ";
	public final static String EXTRA_DATA = "monster.ble.bluetoothle.EXTRA_DATA";
	public final static String EXTRA_STATUS = "monster.ble.bluetoothle.EXTRA_STATUS";
	public final static String EXTRA_UUID = "monster.ble.bluetoothle.EXTRA_UUID";
	public final static String EXTRA_ADDRESS = "monster.ble.bluetoothle.EXTRA_ADDRESS";
	public final static String ACTION_GATT_READ_RSSI = "monster.ble.bluetoothle.ACTION_GATT_READ_RSSI";

	/**
	 * Codes for ServiceHandler messages. All are handled on the main looper, so connecting,
	 * closing and releasing the connect lock never overlap each other.
	 */
	private static final int MSG_CLEAR_BUSY_CONNECT = 10;
	private static final int MSG_CONNECT_BLUETOOTH = 20;
	private static final int MSG_DISCONNECT_BLE = 21;
	private static final int MSG_CLOSE_GATT = 22;
	private static final int MSG_CLOSE_BLE = 23;
	private static final int MSG_CONNECT_TIMEOUT = 24;

	/**
	 * The pool thread currently running workerRunnable, recorded so stopWorker can interrupt it;
	 * it is written by the worker and cleared from other threads.
	 */
	private volatile Thread workerThread;

	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Set before each GATT request and cleared by its callback. Every broadcast except a
	 * notification, and both descriptor callbacks, clear it. Only one GATT request is outstanding
	 * at a time.
	 */
	private volatile boolean busy = false;
	/**
	 * True from connect until MSG_CLEAR_BUSY_CONNECT is handled; a connect call made while it is
	 * set is dropped, not queued.
	 */
	private volatile boolean busyConnecting = false;
	/**
	 * Keyed by device address and touched from the GATT callbacks, the handler, the worker and
	 * direct callers, so each single get, put or remove is synchronized. Callbacks for a device
	 * are only acted on while its entry is present.
	 */
	private Map<String, BluetoothGatt> gatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());

	/**
	 * Static and created in onCreate; every request method posts through it, and ServiceHandler's
	 * cases refer to this field rather than to themselves.
	 */
	private static ServiceHandler handler;

	private BooleanCallback busyListener;
	private StringCallback gattListener;
	/**
	 * One callback object serves every connection; each method tells devices apart by
	 * gatt.getDevice().getAddress().
	 */
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		// Broadcast with status 0; a pending read or write keeps waiting for its own callback.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i(TAG, "onCharacteristicChanged ");
			broadcastCharacteristic(BluetoothLeService.ACTION_DATA_NOTIFY, gatt.getDevice().getAddress(),
					characteristic, 0);
		}

		// Clearing busy after the broadcast lets the worker's next request pass its waitWhileBusy
		// at once.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicRead status = " + String.valueOf(status));
			broadcastCharacteristic(BluetoothLeService.ACTION_DATA_READ, gatt.getDevice().getAddress(), characteristic,
					status);
			busy = false;
		}

		// As with a read, the broadcast carries the characteristic's value as it is at callback
		// time, and then busy is released.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "onCharacteristicWrite status = " + status + ", address = " + gatt.getDevice().getAddress());
			broadcastCharacteristic(BluetoothLeService.ACTION_DATA_WRITE, gatt.getDevice().getAddress(), characteristic,
					status);
			busy = false;
		}

		// Broadcasts the new state, starts service discovery on connect, then decides when the
		// connect lock is released.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			final String address = gatt.getDevice().getAddress();
			Logger.info("onConnectionStateChange (" + address + ") newState = " + newState + ", status: " + status
					+ ", threadid = " + Thread.currentThread().getId());

			// A device without an entry, for example one already closed by closeGatt or
			// disconnectDevice, is ignored entirely: no broadcast and no lock release.
			BluetoothGatt bluetoothGatt = gatts.get(address);
			if (bluetoothGatt == null) {
				Logger.info("address of " + address + " bluetoothGatt not created!");
				return;
			}

			String intentAction;
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				try {
					intentAction = ACTION_GATT_CONNECTED;
					broadcastStatus(intentAction, address, status);
					// Discovery is started only here, and its result arrives in
					// onServicesDiscovered. The try blocks keep an exception in a broadcast from
					// skipping the lock handling below.
					Log.i(TAG, "Attempting to start service discovery:" + bluetoothGatt.discoverServices());
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				try {
					intentAction = ACTION_GATT_DISCONNECTED;
					broadcastStatus(intentAction, address, status);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				Log.e(TAG, "New state not processed: " + newState);
				break;
			}

			// Callbacks for a device other than the one being connected stop here and leave the
			// lock alone. With no connect pending (null), every device reaches the release below.
			if (previousConnectAddress != null && !address.equals(previousConnectAddress)) {
				return;
			}

			// With a success status, the lock is released 10 ms later. On failure the release is
			// queued twice, both at 3000 ms; the gatt is closed at once and its map entry removed
			// on the handler thread. When the first release runs, it removes the second from the
			// queue, so only one takes effect.
			int sendMsgDelayed = 10;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				sendMsgDelayed = 3000;
				handler.sendEmptyMessageDelayed(MSG_CLEAR_BUSY_CONNECT, sendMsgDelayed);
				gatt.close();
				handler.post(new Runnable() {
					@Override
					public void run() {
						gatts.remove(address);
					}
				});
			}

			handler.sendEmptyMessageDelayed(MSG_CLEAR_BUSY_CONNECT, sendMsgDelayed);
		}

		// Descriptor results are not broadcast; clearing busy is the only sign that
		// setNotification's descriptor write finished.
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			busy = false;
			Log.i(TAG, "onDescriptorRead  status = " + String.valueOf(status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			busy = false;
			Log.i(TAG, "onDescriptorWrite  status = " + String.valueOf(status));
		}

		// A failed RSSI read sends nothing and leaves busy as it was; broadcastData clears busy
		// only on success.
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastData(ACTION_GATT_READ_RSSI, gatt.getDevice().getAddress(), rssi, status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothDevice device = gatt.getDevice();
			Log.i(TAG, "onServicesDiscovered status = " + status);
			broadcastStatus(ACTION_GATT_SERVICES_DISCOVERED, device.getAddress(), status);
			// After discovery for the device being connected, the lock is released 500 ms later.
			// Both paths cancel the 15 s timeout.
			if (previousConnectAddress == null || device.getAddress().equals(previousConnectAddress)) {
				handler.sendEmptyMessageDelayed(MSG_CLEAR_BUSY_CONNECT, 500);
			}
		}
	};

	/**
	 * setPackage limits the intent to one fixed package. Busy is also cleared here, so any
	 * connect, disconnect or discovery broadcast ends a pending wait in isIdleForOperation.
	 */
	private void broadcastStatus(String intentAction, String address, int status) {
		Intent intent = new Intent(intentAction);
		String packageNmae = "com.jalrarix.monsterble";
		intent.setPackage(packageNmae);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
		busy = false;
	}

	/**
	 * Like broadcastStatus, but with an int in EXTRA_DATA; it is used for the RSSI value and also
	 * clears busy.
	 */
	private void broadcastData(String intentAction, String address, int data, int status) {
		Intent intent = new Intent(intentAction);
		String packageNmae = "com.jalrarix.monsterble";
		intent.setPackage(packageNmae);
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_STATUS, status);
		intent.putExtra(EXTRA_DATA, data);
		sendBroadcast(intent);
		busy = false;
	}

	/**
	 * Leaves busy alone: the read and write callbacks clear it after calling this, while
	 * notifications do not. EXTRA_DATA is whatever getValue holds at callback time.
	 */
	private void broadcastCharacteristic(String intentAction, String address,
			BluetoothGattCharacteristic characteristic, int status) {
		Intent intent = new Intent(intentAction);
		String packageNmae = "com.jalrarix.monsterble";

		intent.setPackage(packageNmae);
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_ADDRESS, address);
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
	}

	/**
	 * Runs on the handler thread for MSG_CONNECT_BLUETOOTH. If connectGatt started or reused a
	 * connection, a 15 s timeout is armed; unless a state change or discovery releases the lock
	 * first, the timeout closes the pending device and releases the lock. If nothing was started,
	 * the lock is released at once.
	 */
	private boolean connectWithTimeout(String address) {
		boolean ret = false;
		ret = connectGatt(address);
		if (ret) {
			handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 15000);
		} else {
			handler.sendEmptyMessage(MSG_CLEAR_BUSY_CONNECT);
		}

		return ret;
	}

	/**
	 * Returns true only when a connection attempt was started. Nothing is done when the system
	 * reports the device connecting or disconnecting, or connected while a gatt is already stored.
	 * Connected with no stored gatt, or disconnected with none, opens a new direct connection
	 * (autoConnect false) and stores it. Disconnected with a stored gatt calls connect on that
	 * gatt again.
	 */
	private boolean connectGatt(String address) {
		String msgString = null;
		if (bluetoothAdapter == null || address == null) {
			msgString = "BluetoothAdapter not initialized or unspecified address.";
			Logger.info(msgString);
			return false;
		}

		BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
		// The state comes from BluetoothManager for the GATT profile, not from this service's own
		// map.
		int state = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
		BluetoothGatt bluetoothGatt = gatts.get(address);
		if (state != BluetoothProfile.STATE_DISCONNECTED) {
			Logger.info("address = " + address + ", Attempt to connect in state: " + state);
			if (state != BluetoothProfile.STATE_CONNECTED || bluetoothGatt != null) {
				return false;
			}

			if (bluetoothDevice == null) {
				Logger.info("Device not found.  Unable to connect.");
				return false;
			}

			Logger.info("11111 Create a new GATT connection. addr = " + address);
			bluetoothGatt = bluetoothDevice.connectGatt(this, false, gattCallback);
			gatts.put(address, bluetoothGatt);
			return true;
		}

		if (bluetoothGatt == null) {
			if (bluetoothDevice == null) {
				Logger.info("Device not found.  Unable to connect.");
				return false;
			}

			bluetoothGatt = bluetoothDevice.connectGatt(this, false, gattCallback);
			Logger.info("Create a new GATT connection. addr = " + address + ", bluetoothGatt = " + bluetoothGatt + ", id = "
					+ Thread.currentThread().getId());
			gatts.put(address, bluetoothGatt);
			return true;
		} else {
			Logger.info("Re-use GATT connection, addr = " + address);
			if (bluetoothGatt.connect()) {
				return true;
			} else {
				msgString = "GATT re-connect failed. addr = " + address;
				Logger.info(msgString);
				return false;
			}
		}
	}

	/**
	 * Called before each GATT request. If busy does not clear within about 2 s, the stack is
	 * logged, busy is forced back to false and false is returned. That request is dropped, but the
	 * next one is not blocked by the stuck flag. The second busy check catches the flag being set
	 * again after the wait ended.
	 */
	private boolean isIdleForOperation() {
		if (bluetoothAdapter == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		if (!waitWhileBusy(2000) || busy) {
			logStackTrace();
			busy = false;
			Logger.info("LeService busy id = " + Thread.currentThread().getId());
			return false;
		}
		return true;
	}

	/**
	 * Logs the line and method of every frame of the current stack, this method included, as one
	 * line, to show which caller timed out waiting.
	 */
	public static void logStackTrace() {
		StackTraceElement[] traceElements = new Throwable().getStackTrace();
		StringBuilder stringBuilder = new StringBuilder();
		if (traceElements != null) {
			for (int i = 0; i < traceElements.length; i++) {
				stringBuilder.append("line = " + traceElements[i].getLineNumber() + ". method = "
						+ traceElements[i].getMethodName() + ", ");
			}
		}
		Logger.info(stringBuilder.toString());
	}

	/**
	 * 关闭服务端所有的连接
	 */
	public void closeAll() {
		// Runs on the handler for MSG_CLOSE_BLE. With the adapter on, each stored gatt is
		// disconnected unless the system reports it disconnected, then closed; an exception ends
		// the loop. Whatever the adapter state, the map is then cleared and the worker stopped,
		// along with its pending requests.
		Logger.info("close all, id = " + Thread.currentThread().getId());
		String closeString = null;
		// An empty map returns before stopWorker, so the worker and its queue keep running.
		if (gatts.isEmpty()) {
			return;
		}

		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			try {
				Iterator<String> iterator = gatts.keySet().iterator();
				while (iterator.hasNext()) {
					closeString = "closeString ==> ";
					String address = iterator.next();
					BluetoothGatt bluetoothGatt = gatts.get(address);
					if (bluetoothGatt != null) {
						BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
						int state = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
						if (state != BluetoothProfile.STATE_DISCONNECTED) {
							closeString += (", disconnect , ");
							bluetoothGatt.disconnect();
						}

						closeString += (", close + " + address);
						Logger.info(closeString);
						bluetoothGatt.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		gatts.clear();
		stopWorker();
	}

	/**
	 * The enable flag defaults to true here; only set_notify entries use it.
	 */
	public void enqueuePayload(ProcessMethodAttr ProcessMethodAttr, String address,
			BluetoothGattCharacteristic characteristic) {
		enqueuePayload(ProcessMethodAttr, address, characteristic, true);
	}

	/**
	 * Starts the worker on first use, trims the queue, then adds the request at the tail.
	 */
	private void enqueuePayload(ProcessMethodAttr ProcessMethodAttr, String address,
			BluetoothGattCharacteristic characteristic, boolean enable) {
		if (ProcessMethodAttr == null || address == null || characteristic == null) {
			return;
		}

		if (!running) {
			startWorker();
		}

		int connectedCount = getConnectedCount();
		// The cap is twice the number of GATT-connected devices the system reports. For example,
		// with 2 connected and 7 queued, delta is 3, so the three entries at the head are taken
		// off. Reads and set_notify go back at the tail, and writes follow the service rule below.
		// With no devices connected the cap is 0, and every queued entry is examined.
		int maxSize = connectedCount * 2;
		try {
			int payloadQueueSize = payloadQueue.size();
			if (payloadQueueSize > maxSize) {
				int delta = payloadQueueSize - maxSize;
				for (int i = 0; i < delta; i++) {
					QueuedPayload payload = payloadQueue.remove();
					MonsterGattServiceAttr characterAttr = GattUuidUtils.toServiceAttr(payload.characteristic
							.getService().getUuid());
					// when trimming, queued writes are only kept for these services
					boolean skip = false;
					if (payload.methodAttr == ProcessMethodAttr.write) {
						switch (characterAttr) {
						case system_state:
						case uart:
						case ext_com:
							break;
						default:
							skip = true;
							break;
						}
					}

					if (!skip) {
						payloadQueue.add(payload);
					}
				}
			}
		} catch (Exception e) {
			Logger.info("12344-----> payloadQueue exception");
			e.printStackTrace();
		}
		try {
			QueuedPayload ph = new QueuedPayload(ProcessMethodAttr, address, characteristic);
			ph.enable = enable;
			MonsterGattServiceAttr characterAttr = GattUuidUtils.toServiceAttr(ph.characteristic.getService().getUuid());
			// An equal pending entry (same address, method and characteristic UUID) is removed, so
			// the new one replaces it at the tail with its newer value or enable flag. Uart
			// requests skip this, so each of them stays queued.
			if (payloadQueue.contains(ph) && characterAttr != MonsterGattServiceAttr.uart) {
				payloadQueue.remove(ph);
				Logger.info("payload remove ph = " + ph);
			}
			Logger.info("payload add ph = " + ph);
			payloadQueue.add(ph);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unbounded; its length is limited only by the trimming in enqueuePayload.
	 */
	private BlockingQueue<QueuedPayload> payloadQueue = new LinkedBlockingQueue<BluetoothLeService.QueuedPayload>();

	/**
	 * Shared pool that the worker loop is submitted to; the loop holds one of its threads until
	 * stopped.
	 */
	private TaskExecutor executor = ThreadPools.getExecutor();

	/**
	 * True from startWorker until stopWorker; the loop checks it before taking each request.
	 */
	private boolean running = false;
	private Runnable workerRunnable = new Runnable() {

		@Override
		public void run() {
			// The thread is recorded so that stopWorker can interrupt a blocked take(). A worker
			// that is no longer the recorded one ends its loop.
			Thread current = Thread.currentThread();
			Thread previous = workerThread;
			workerThread = current;
			// The older worker is interrupted so that a blocked take there wakes and finds itself
			// no longer recorded.
			if (previous != null && previous != current) {
				previous.interrupt();
			}
			// take blocks until a request arrives. An interrupt from stopWorker lands in the catch
			// below, and the condition then ends the loop.
			while (running && workerThread == current) {
				try {
					QueuedPayload payload = payloadQueue.take();
					if (payload != null) {
						// Return values are ignored, and a request that could not be started is
						// not retried; the caller learns of it only through gattListener or a
						// broadcast that never comes.
						switch (payload.methodAttr) {
						case read:
							readGattCharacteristic(payload.address, payload.characteristic);
							break;

						case write:
							// The captured bytes are put back into the shared characteristic
							// first, because a later queued write may have changed its value
							// since.
							payload.characteristic.setValue(payload.value);
							writeGattCharacteristic(payload.address, payload.characteristic);
							break;

						case set_notify:
							setNotification(payload.address, payload.characteristic, payload.enable);
							break;
						}
						// Pauses 180 ms after starting each request; waiting for the request to
						// finish is left to the next request's isIdleForOperation.
						Thread.sleep(180);
					}
				} catch (InterruptedException e) {
					Logger.warn("InterruptedException....thread id  = " + Thread.currentThread().getId()
							+ ", msg = " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Kinds of queued request, dispatched by the worker's switch.
	 */
	public enum ProcessMethodAttr {
		read, write, set_notify
	}

	/**
	 * A pending GATT request. Two entries are equal when address, method and characteristic UUID
	 * match; value and enable are ignored, which lets enqueuePayload replace an older pending
	 * request with a newer one.
	 */
	private class QueuedPayload {
		ProcessMethodAttr methodAttr;
		String address;
		private BluetoothGattCharacteristic characteristic;
		// the bytes set when the request was queued: the characteristic object is shared by later requests
		private final byte[] value;
		// the notification state requested by a set_notify entry
		boolean enable = true;

		public QueuedPayload(ProcessMethodAttr ProcessMethodAttr, String address,
				BluetoothGattCharacteristic characteristic) {
			super();
			this.methodAttr = ProcessMethodAttr;
			this.address = address;
			this.characteristic = characteristic;
			this.value = characteristic.getValue();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			QueuedPayload other = (QueuedPayload) obj;
			boolean equals = other.address.equals(address) && other.methodAttr == methodAttr
					&& other.characteristic.getUuid().equals(characteristic.getUuid());
			return equals;
		}

		/**
		 * Built from the same three fields as equals, so contains and remove agree with it.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(address, methodAttr, characteristic.getUuid());
		}

		/**
		 * Looks up the service kind only for log output.
		 */
		@Override
		public String toString() {
			MonsterGattServiceAttr characterAttr = GattUuidUtils.toServiceAttr(characteristic.getService().getUuid());
			return "address = " + address + ", methodAttr = " + methodAttr + ", characterAttr = " + characterAttr;
		}

	}

	/**
	 * Runs on the main looper and holds the service only weakly, so messages handled after the
	 * service is collected do nothing.
	 */
	private static class ServiceHandler extends Handler {
		private WeakReference<BluetoothLeService> serviceRef;

		public ServiceHandler(BluetoothLeService service) {
			super(Looper.getMainLooper());
			this.serviceRef = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			BluetoothLeService service = serviceRef.get();
			if (service == null) {
				return;
			}

			Object obj = null;
			switch (msg.what) {
			case MSG_CONNECT_BLUETOOTH:
				obj = msg.obj;
				if (obj instanceof String) {
					service.connectWithTimeout((String) obj);
				}
				break;

			case MSG_DISCONNECT_BLE:
				obj = msg.obj;
				if (obj instanceof String) {
					service.disconnectDevice((String) obj);
				}
				break;

			case MSG_CLOSE_BLE:
				service.closeAll();
				// Closing everything also ends any pending connect, so the lock is released.
				handler.sendEmptyMessage(MSG_CLEAR_BUSY_CONNECT);
				break;

			case MSG_CONNECT_TIMEOUT:
				Logger.info("MSG_CONNECT_TIMEOUT previousConnectAddress = " + service.previousConnectAddress);
				// The close is queued ahead of the release, so the gatt is closed before the lock
				// is freed. The extra release that MSG_CLOSE_GATT sends is then removed from the
				// queue when the release sent here runs.
				if (service.previousConnectAddress != null) {
					service.requestClose(service.previousConnectAddress);
				}
				handler.sendEmptyMessage(MSG_CLEAR_BUSY_CONNECT);
				break;

			case MSG_CLOSE_GATT:
				obj = msg.obj;
				if (obj instanceof String) {
					String address = (String) obj;
					service.closeGatt(address);
					// Only closing the device being connected releases the lock; closing another
					// device leaves a pending connect untouched.
					if (service.previousConnectAddress != null && address.equals(service.previousConnectAddress)) {
						handler.sendEmptyMessage(MSG_CLEAR_BUSY_CONNECT);
					}
				}
				break;

			case MSG_CLEAR_BUSY_CONNECT:
				// Cancels the timeout and any other queued releases, so several delayed releases
				// from callbacks collapse into the first one. busyListener then gets true, meaning
				// a new connect may be made.
				handler.removeMessages(MSG_CONNECT_TIMEOUT);
				handler.removeMessages(MSG_CLEAR_BUSY_CONNECT);
				Logger.info("MSG_CLEAR_BUSY_CONNECT mBusyConnecting = " + service.busyConnecting);
				service.busyConnecting = false;
				service.previousConnectAddress = null;

				if (service.busyListener != null) {
					service.busyListener.onStateChanged(true);
				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * The listener gets false when a connect starts and true, on the main thread, when the lock is
	 * released.
	 */
	public void setBusyListener(BooleanCallback busyListener) {
		this.busyListener = busyListener;
	}

	/**
	 * The listener gets the device address when a read, write or descriptor write could not be
	 * started, and when a write finds no gatt for the address. It is called on the thread that
	 * made the request.
	 */
	public void setGattListener(StringCallback gattListener) {
		this.gattListener = gattListener;
	}

	/**
	 * 关闭客户端连接
	 */
	public void closeGatt(String address) {
		// With the adapter on, the device is disconnected unless the system reports it
		// disconnected, and the gatt is then closed. The entry is removed whatever the adapter
		// state, so later callbacks for this address are ignored. An empty map returns at once.
		Logger.info("close = " + address + ", id = " + Thread.currentThread().getId());
		if (gatts.isEmpty()) {
			return;
		}

		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			try {
				BluetoothGatt bluetoothGatt = gatts.get(address);
				if (bluetoothGatt != null) {
					BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
					int state = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
					if (state != BluetoothProfile.STATE_DISCONNECTED) {
						bluetoothGatt.disconnect();
					}

					bluetoothGatt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		gatts.remove(address);
	}

	/**
	 * Unlike writeGattCharacteristic, a missing gatt returns without telling gattListener. The
	 * value arrives as ACTION_DATA_READ.
	 */
	public void readGattCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null) {
			return;
		}

		if (!isIdleForOperation()) {
			return;
		}

		// busy is set before the request so that its callback can clear it. If the request is not
		// started, busy is cleared here at once and gattListener is told.
		busy = true;
		boolean ret = gatt.readCharacteristic(characteristic);
		if (!ret) {
			busy = false;
			if (gattListener != null) {
				gattListener.onValueChanged(address);
			}
		}

		Logger.info("read characteristic ret = " + ret + ", addr = " + address);
	}

	/**
	 * Polls busy every 10 ms. With ms 2000, loopCount starts at 200; if busy never clears, 199
	 * sleeps (about 1.99 s) run and false is returned, while any earlier clear returns true.
	 * Values below 20 give false even when not busy, since loopCount reaches 0 on the first
	 * decrement. An interrupt during a sleep does not end the wait.
	 */
	public boolean waitWhileBusy(int ms) {
		int loopCount = ms / 10;
		while (--loopCount > 0 && busy) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return loopCount > 0;
	}

	/**
	 * Returns false without any request when the characteristic has neither the notify nor the
	 * indicate property. The idle wait comes before the gatt lookup, so a missing gatt still costs
	 * that wait. Returns true only when the descriptor write was started, and onDescriptorWrite
	 * then clears busy.
	 */
	public boolean setNotification(String address, BluetoothGattCharacteristic characteristic, boolean enable) {
		if (characteristic == null) {
			return false;
		}

		int property = characteristic.getProperties();
		if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) <= 0
				&& (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0) {
			return false;
		}

		if (!isIdleForOperation()) {
			return false;
		}

		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null) {
			return false;
		}

		BluetoothGattDescriptor descriptor = null;
		int attempts = 10;
		do {
			// A false from setCharacteristicNotification ends the method at once, with no further
			// attempts.
			if (!gatt.setCharacteristicNotification(characteristic, enable)) {
				Logger.info("setCharacteristicNotification failed , addr = " + address);
				return false;
			}

			Logger.debug("setCharacteristicNotification ok , addr = " + address);
			// The Client Characteristic Configuration descriptor (0x2902) is looked up. Up to 11
			// lookups are made, 10 ms apart (about 110 ms), and setCharacteristicNotification is
			// repeated before each one.
			descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			if (descriptor == null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (descriptor == null && attempts-- > 0) {
				continue;
			}
			break;
		} while (descriptor == null);

		if (descriptor == null) {
			return false;
		}

		// When both properties are present, indications are chosen.
		if (enable) {
			Logger.debug("enable notification");
			if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			} else {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
		} else {
			Logger.debug("disable notification");
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}

		busy = true;
		boolean ret = gatt.writeDescriptor(descriptor);
		if (!ret) {
			busy = false;
			if (gattListener != null) {
				gattListener.onValueChanged(address);
			}
		}

		return ret;
	}

	/**
	 * Posts MSG_CLOSE_BLE and returns at once; the closing happens later on the handler thread.
	 */
	public void requestCloseAll() {
		handler.sendEmptyMessage(MSG_CLOSE_BLE);
	}

	/**
	 * 主动断开蓝牙连接
	 */
	public void disconnectDevice(String address) {
		// Disconnects unless the system reports the device disconnected, then closes and removes
		// the gatt. Unlike closeGatt, it does not check whether the adapter is on, and it never
		// releases the connect lock. With no gatt stored, it does nothing.
		final String deviceAddrsss = address;

		if (bluetoothAdapter == null) {
			Log.w(TAG, "disconnect: BluetoothAdapter not initialized");
			return;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddrsss);
		int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
		BluetoothGatt bluetoothGatt = gatts.get(deviceAddrsss);
		if (bluetoothGatt != null) {
			Logger.debug("disconnect " + deviceAddrsss);
			if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
				bluetoothGatt.disconnect();
			} else {
				Logger.info("Attempt to disconnect in state: " + connectionState);
			}
			bluetoothGatt.close();
			// With the entry gone, a later state callback for this device stops at the map check
			// in onConnectionStateChange, so no disconnect broadcast comes from it.
			gatts.remove(deviceAddrsss);
		}
	}

	/**
	 * Writes the characteristic's current value and returns true only when the write was started;
	 * the outcome arrives as ACTION_DATA_WRITE.
	 */
	public boolean writeGattCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
		boolean ret = false;

		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null) {
			if (gattListener != null) {
				gattListener.onValueChanged(address);
			}
			return false;
		}

		if (!isIdleForOperation()) {
			return false;
		}

		busy = true;
		ret = gatt.writeCharacteristic(characteristic);
		if (!ret) {
			busy = false;
			if (gattListener != null) {
				gattListener.onValueChanged(address);
			}
		}
		Logger.info("_write ret = " + ret + ", addr = " + address);

		return ret;
	}

	/**
	 * enable is queued with the request. These queue methods always return true, and
	 * results arrive only as broadcasts.
	 */
	public boolean queueSetNotify(String deviceAddress, BluetoothGattCharacteristic gattCharacteristic, boolean enable) {
		enqueuePayload(ProcessMethodAttr.set_notify, deviceAddress, gattCharacteristic, enable);
		return true;
	}

	/**
	 * The close runs later on the handler thread, and it also releases the connect lock if this
	 * address is the one being connected.
	 */
	public void requestClose(String address) {
		handler.obtainMessage(MSG_CLOSE_GATT, address).sendToTarget();
    }

	/**
	 * Address of the connect in progress, or null when there is none. connect sets it on the
	 * caller's thread, and the lock release clears it on the main thread. Callbacks compare
	 * against it to decide whether a device's events release the lock.
	 */
	String previousConnectAddress;
	/**
	 * Only one connect is in flight at a time. A call made while one is pending is dropped with a
	 * log, so callers retry after busyListener reports true. busyListener gets false here, on the
	 * caller's thread, before the connect is posted.
	 */
	public void connect(String address) {
		if (address == null) {
			return;
		}

		if (busyConnecting) {
			Logger.info("threadid = " + Thread.currentThread().getId() + " ,cant connect + " + address + ", busy connecting = " + previousConnectAddress);
			return;
		}

		busyConnecting = true;
		previousConnectAddress = address;

		if (busyListener != null) {
			busyListener.onStateChanged(false);
		}

		handler.obtainMessage(MSG_CONNECT_BLUETOOTH, address).sendToTarget();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The characteristic's current bytes are captured now, so the caller may set a new value right
	 * after this returns.
	 */
	public boolean queueWrite(String address, BluetoothGattCharacteristic characteristic) {
		enqueuePayload(ProcessMethodAttr.write, address, characteristic);

		return true;
	}

	/**
	 * Unless its service is uart, a pending read for the same address and characteristic is
	 * replaced by this one.
	 */
	public void queueRead(String address, BluetoothGattCharacteristic characteristic) {
		enqueuePayload(ProcessMethodAttr.read, address, characteristic);
	}

	/**
	 * Counts every device the system reports connected over GATT, including ones not in this
	 * service's map; enqueuePayload uses it for the queue cap.
	 */
	public int getConnectedCount() {
		List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
		return connectedDevices.size();
	}

	/**
	 * Null when no gatt is stored for the address. The list is filled by service discovery, whose
	 * end is announced by ACTION_GATT_SERVICES_DISCOVERED.
	 */
	public List<BluetoothGattService> getServices(String address) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null) {
			return null;
		}

		return gatt.getServices();
	}

	/**
	 * The running flag keeps the loop from being submitted twice.
	 */
	public void startWorker() {
		if (isRunning()) {
			return;
		}

		running = true;

		executor.execute(workerRunnable);
	}

	/**
	 * Pending requests are dropped and the worker is woken from take; clearing workerThread also
	 * fails the loop's ownership check. A request already started on the device is not cancelled.
	 */
	public void stopWorker() {
		if (!isRunning()) {
			return;
		}

		running = false;

		payloadQueue.clear();
		if (workerThread != null) {
			workerThread.interrupt();
			workerThread = null;
		}
	}

	/**
	 * Must succeed before connect or any queued request, since until then the adapter is null and
	 * connectGatt and isIdleForOperation return false. The manager is looked up once, while the
	 * adapter is fetched again on every call.
	 */
	public boolean initialize() {
		Log.d(TAG, "initialize");
		String errorString = null;
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				errorString = "Unable to initialize BluetoothManager.";
				Log.e(TAG, errorString);
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			errorString = "Unable to obtain a BluetoothAdapter.";
			Log.e(TAG, errorString);
			return false;
		}

		return true;
	}

	/**
	 * Returns the LocalBinder through which a bound client reaches this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Unbinding asks for all connections to be closed; the close runs later on the handler.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		requestCloseAll();
		return super.onUnbind(intent);
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Gives bound clients in the same process a direct reference to the service.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	/**
	 * START_STICKY asks the system to restart the service after it is killed; the intent is only
	 * logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static handler is replaced on each create. Request methods post through it, so none
		// may run before onCreate.
		handler = new ServiceHandler(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() called");
		// The close is posted, not run here. Because ServiceHandler holds the service weakly, the
		// close does nothing if the service is collected first.
		requestCloseAll();
	}

}
