/*
 * Opens an RFCOMM link under one fixed service UUID, either by listening in start() or by
 * connecting in connect(), each on a thread of its own. Both paths meet in connected(), which
 * reports the peer's name to the handler and then blocks, reading frames until an IOException ends
 * the link. Each frame is one type byte, a four-byte length and that many bytes, and it goes to
 * the handler whole as one message. stop() sets mStopped before it closes the sockets, so the
 * failure the blocked reader then gets is only logged. write() runs on the caller's thread.
 */
package com.beldalor.grannysmithsbabymonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/*
 * The Bluetooth link between the two phones. The baby's phone listens for one connection and the
 * parent's phone connects to it. Each message read off the link is split by the framing that
 * BabyMonitorModel.sendMessage writes and handed to the model's handler.
 */
public class BluetoothChatService {
	private static final String TAG = "BluetoothChatService";
	private static final String NAME = "BabyMonitor";
	private static final UUID MY_UUID = UUID.fromString("5b1c2d2e-6f1a-4c3b-9d8e-7a6b5c4d3e2f");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private BluetoothServerSocket mServerSocket;
	/**
	 * volatile because it is set on the connect or accept thread and read by write() and stop() on
	 * other threads.
	 */
	private volatile BluetoothSocket mSocket;
	// Set by stop(), so a link that this side ends is not reported to the model.
	private volatile boolean mStopped;

	public BluetoothChatService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	// Listens for the parent's phone and accepts one connection.
	public synchronized void start() {
		try {
			// The connecting side's connect() asks for this same MY_UUID, so the two must match
			// for the parent's phone to find the service.
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
		} catch (IOException e) {
			connectionFinished(e);
			return;
		}
		new Thread() {
			public void run() {
				try {
					// Blocks this thread until a phone connects, or until stop() closes the server
					// socket, which makes accept() throw and ends in connectionFinished.
					BluetoothSocket socket = mServerSocket.accept();
					close(mServerSocket);
					connected(socket, socket.getRemoteDevice());
				} catch (IOException e) {
					connectionFinished(e);
				}
			}
		}.start();
	}

	// Connects to the baby's phone.
	public synchronized void connect(final BluetoothDevice device) {
		new Thread() {
			public void run() {
				try {
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MY_UUID);
					// Stored before connect() blocks, so a stop() in the meantime can close it and
					// end the attempt.
					mSocket = socket;
					socket.connect();
					connected(socket, device);
				} catch (IOException e) {
					connectionFinished(e);
				}
			}
		}.start();
	}

	// Reports the link and reads messages off it until it ends.
	private void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
		// The store and the check share the lock with stop(). If stop() already ran, the socket is
		// closed here and never read. If stop() runs later, it finds this socket in mSocket and
		// closes it.
		synchronized (this) {
			mSocket = socket;
			if (mStopped) {
				close(socket);
				return;
			}
		}
		Message msg = mHandler.obtainMessage(3);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// Sent after the device-name message from the same thread, so the handler receives the
		// name first.
		mHandler.obtainMessage(1, 3, -1).sendToTarget();

		DataInputStream in = new DataInputStream(socket.getInputStream());
		while (true) {
			// readInt is big-endian, so the bytes 02 00 00 00 03 'a' 'b' 'c' give type 2, length 3
			// and the buffer "abc". A stream that ends mid-frame throws EOFException, which ends
			// the loop.
			byte type = in.readByte();
			int length = in.readInt();
			byte[] buffer = new byte[length];
			in.readFully(buffer);
			// Each frame gets a new buffer, passed as obj with the type in arg1 and the length in
			// arg2, so the handler can keep it after the next read.
			mHandler.obtainMessage(2, type, length, buffer).sendToTarget();
		}
	}

	private void connectionFinished(IOException e) {
		Log.d(TAG, "connection finished: " + e.getMessage());
		// Read without the lock; mStopped is volatile, so a stop() made on another thread is seen
		// here.
		if (!mStopped) {
			mHandler.obtainMessage(4).sendToTarget();
		}
	}

	// Ends listening, connecting and the link.
	public synchronized void stop() {
		mStopped = true;
		close(mServerSocket);
		close(mSocket);
	}

	/**
	 * Accepts null, so stop() can close a socket that was never opened. A failed close is only
	 * logged.
	 */
	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	public void write(byte b) {
		write(new byte[] { b }, 0, 1);
	}

	/**
	 * Errors are logged and dropped, so a caller learns of a broken link only through the reader's
	 * report.
	 */
	public void write(byte[] buffer, int offset, int count) {
		try {
			mSocket.getOutputStream().write(buffer, offset, count);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}
}
