package com.beldalor.grannysmithsbabymonitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class BabyMonitorModel {
	// message types
	private final static byte MESSAGE_TYPE_STRING = 1;
	private final static byte MESSAGE_TYPE_IMAGE = 2;
	private final static byte MESSAGE_TYPE_AUDIO = 3;

	// Intent request values
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_MAKE_DISCOVERABLE = 3;
	private static final int REQUEST_WAIT_FOR_CONNECTION = 4;

	// bluetooth
	private static final boolean D = true;
	private static final String TAG = "BabyMonitor";
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBluetoothAdapter = null;

	private int millisecondsBetweenImages = 1000;
	private static final int JPEG_QUALITY_PERCENT = 50;
	private static final int BLUETOOTH_DISCOVERABLE_SECONDS = 60;
	private long lastSendingTimeInMilliseconds;
	private BluetoothChatService mChatService = null;
	private boolean _processImage = true;

	// The sender that may run; null when sending is stopped.
	private volatile Thread _sendingThread;

	private int _rotation = 0;

	NextToSend _nextToSend = NextToSend.image;
	Object writeLock = new Object();
	private static final int SAMPLE_RATE_IN_HZ = 8000;
	private static final int BUFFER_SIZE_IN_SECONDS = 1;
	private static final int BYTES_PER_SAMPLE = 2;
	private static final int INT_LENGTH_IN_BYTES = 4;
	/**
	 * 8000 Hz * 1 s * 2 bytes = 16000 bytes, one second of mono 16-bit PCM. Recorder and track
	 * buffers are raised to at least this, so each audio message carries up to 16000 bytes.
	 */
	private static final int CONST_MIN_BUFFER_SIZE = SAMPLE_RATE_IN_HZ
			* BUFFER_SIZE_IN_SECONDS * BYTES_PER_SAMPLE;
	private int _audioBufferSize;

	private enum NextToSend {
		image, audio
	}

	private volatile boolean _readyForData = true;
	private AudioRecord _audioRecord;
	private AudioTrack _otherSideAudioTrack;
	private MediaPlayer _player;
	private Bitmap _imageToSend;
	private Bitmap _lastImageSent;
	private Bitmap _lastImageReceived;
	private Bitmap _noVideoImage;
	private boolean _phoneOn;
	private boolean _musicOn;
	private boolean _videoOn;
	private SurfaceTexture _surfaceTexture;
	private SurfaceView _previewView;
	private Camera _camera;
	private boolean _idle = true;
	private Intent waitForConnectionIntent;
	private boolean _audioRecordingAvailable = true;
	private boolean _inRecordMode = false;
	private boolean _cameraIsFrontFacingCamera;
	boolean cameraShouldStop;

	// Name values for messages sent between phones.
	// String messages
	private static final String kNoVideo = "novideo";
	private static final String kDataReceived = "datareceived";
	private static final String kPhoneOn = "phoneon";
	private static final String kPhoneOff = "phoneoff";
	private static final String kStopMusic = "stopmusic";
	private static final String kPlayMusic = "playmusic";
	private static final String kRotate = "rotate";

	private boolean requestedWaitForConnectionDialogToFinish;
	private Context _context;
	private boolean _server;

	private BabyMonitorView _babyMonitorView;

	private boolean _thisSideDisconnectedFirst;

	public void setThisSideDisconnectedFirst() {
		_thisSideDisconnectedFirst = true;
	}

	public boolean isIdle() {
		return _idle;
	}

	public BabyMonitorModel(Context context, boolean server) {
		// Set server or client boolean
		_server = server;

		// Get application context
		_context = context;

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Create intent to launch waiting for connection activity
		waitForConnectionIntent = new Intent(_context,
				WaitingForConnectionActivity.class);
	}

	public boolean isServer() {
		return _server;
	}

	boolean viewIsLandscape;
	public void setViewOrientation(int orientation) {
		
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewIsLandscape = true;
		}
		else {
			viewIsLandscape = false;
		}
	}
	
	public void setBabyMonitorView(BabyMonitorView babyMonitorView) {
		_babyMonitorView = babyMonitorView;
		sendMusicStateToBabyMonitorView();
		sendPhoneStateToBabyMonitorView();
		// Priority on reattach: this side's own last sent image, then the last one received, then
		// the no-video picture.
		if (_lastImageSent != null) {
			_babyMonitorView.imageReceived(_lastImageSent);
		} else if (_lastImageReceived != null) {
			_babyMonitorView.imageReceived(_lastImageReceived);
		} else if (_noVideoImage != null) {
			_babyMonitorView.imageReceived(_noVideoImage);
		}
	}

	public void start() {
		// Only the first call does anything. _idle is never set back to true here.
		if (_idle) {
			_idle = false;

			// If BT is not on, request that it be enabled.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				_babyMonitorView.launchIntentForResult(enableIntent,
						REQUEST_ENABLE_BT);
				// Otherwise, setup the session
			} else {
				if (mChatService == null)
					setupChat();
			}
		}
	}

	private void PlayAudio(int resource) {
		// The player is created once and reused while it exists, so repeated calls resume the same
		// looping track.
		if (_player == null) {
			_player = MediaPlayer.create(_context, resource);
			_player.setLooping(true); // Set looping
		}
		_player.start();
	}

	private void StopAudio() {
		if (_player != null) {
			_player.stop();
			_player.release();
		}
		// After stop a MediaPlayer must be prepared again before start, so it is released, the
		// reference is dropped and PlayAudio creates a new one.
		_player = null;
	}

	private void PlayMusic() {
		PlayAudio(R.raw.lullaby);
	}

	private void StopMusic() {
		StopAudio();
	}

	private void sendPlayMusicMessage() {
		sendString(kPlayMusic);
	}

	private void sendStopMusicMessage() {
		sendString(kStopMusic);
	}

	private void setMusicState(boolean on) {
		// Only the server plays the lullaby. A client just asks the server and mirrors the state.
		if (_server) {
			if (on) {
				PlayMusic();
				sendPlayMusicMessage();
			}

			else {
				StopMusic();
				sendStopMusicMessage();
			}
		}

		else {
			if (on) {
				sendPlayMusicMessage();
			} else {
				sendStopMusicMessage();
			}
		}
		_musicOn = on;
		sendMusicStateToBabyMonitorView();
	}

	public void toggleMusic() {
		// The flag is flipped here, and setMusicState stores the same value again after messaging.
		_musicOn = !_musicOn;
		setMusicState(_musicOn);
	}

	private void sendMusicStateToBabyMonitorView() {
		_babyMonitorView.musicStateChanged(_musicOn);
	}

	private void sendPhoneOnMessage() {
		sendString(kPhoneOn);
	}

	private void sendPhoneOffMessage() {
		sendString(kPhoneOff);
	}

	private void setPhoneState(boolean on) {
		if (_server) {
			if (on) {
				sendPhoneOnMessage();
			}

			else {
				sendPhoneOffMessage();
			}
		}

		else {
			if (on) {
				// if the client is turning on the phone it should start
				// recording audio and
				// sending audio and video
				startRecordingAudio();
				startSendingData();
				sendPhoneOnMessage();
			} else {
				stopRecordingAudio();
				stopSendingData();
				sendPhoneOffMessage();
			}
		}
		_phoneOn = on;
		sendPhoneStateToBabyMonitorView();
	}

	public void togglePhone() {
		_phoneOn = !_phoneOn;
		setPhoneState(_phoneOn);
	}

	private void sendPhoneStateToBabyMonitorView() {
		_babyMonitorView.phoneStateChanged(_phoneOn);
	}

	/*
	 * Start up the camera preview
	 */
	private void startVideoPreview() {
		boolean videoAvailable = false;
		try {
			// in case camera isn't available or in use
			if (!_videoOn) {
				_videoOn = true;
				_camera = Camera.open();

				// If the rear facing camera wasn't available or was in use then
				// open camera 0 if using API 9 or higher
				if (_camera == null
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					_camera = getGingerbreadCamera();

					if (_camera != null) {
						_cameraIsFrontFacingCamera = true;
					}
				}

				// proceed only if a camera is available
				if (_camera != null) {

					// try to initialize the camera
					try {
						Camera.Parameters cameraParameters = _camera
								.getParameters();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							setFPSToMinRateGingerbread(cameraParameters);
						} else {
							setFPSToMinRate(cameraParameters);
						}

						List<Camera.Size> pictureSizes = cameraParameters
								.getSupportedPictureSizes();
						// Takes the first listed picture size. The order of that list is up to the
						// camera.
						cameraParameters.setPictureSize(
								pictureSizes.get(0).width,
								pictureSizes.get(0).height);
						_camera.setParameters(cameraParameters);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							// this is only available on API 14 and above
							setAPI14PreviewTexture(_camera);
						} else {
							_previewView = new SurfaceView(_context);
							_camera.setPreviewDisplay(_previewView.getHolder());
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					// ensure that an image is captured when a frame of video is
					// available
					_camera.setPreviewCallback(new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							try

							{
								if (_processImage) {
									// Throttles capture to at most one image per
									// millisecondsBetweenImages (1000 ms). Frames in between are
									// dropped before any conversion.
									if (System.currentTimeMillis()
											- lastSendingTimeInMilliseconds > millisecondsBetweenImages) {
										Bitmap image = convertImage(data,
												camera);
										_babyMonitorView.imageReceived(image);
										_imageToSend = image;
										lastSendingTimeInMilliseconds = System
												.currentTimeMillis();
									}
									// stop() only raises cameraShouldStop. The camera is released
									// here on the preview thread, after the last frame is handled,
									// and no later frames are processed.
									if (cameraShouldStop) {
										_processImage = false;
										cameraShouldStop = false;
										_camera.stopPreview();
										_camera.setPreviewCallback(null);
										_camera.release();
										_camera = null;
									}
								}
							} catch (Exception ex) {
							}
						}
					});

					try {
						_camera.startPreview();
						videoAvailable = true;
					} catch (Exception e) {
						// No preview means no callback to release the camera, so it is released here.
						_camera.setPreviewCallback(null);
						_camera.release();
						_camera = null;
						Log.d("Exception:", e.getLocalizedMessage());
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
		}

		// if camera isn't available just show a static image and send a
		// message to the
		// other side that there is no video
		if (!videoAvailable) {
			// Without a camera this side shows a static picture and tells the peer, which then
			// shows the same picture.
			_noVideoImage = BitmapFactory.decodeResource(
					_context.getResources(), R.raw.novideo);
			_babyMonitorView.imageReceived(_noVideoImage);
			sendString(kNoVideo);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setAPI14PreviewTexture(Camera camera) {
		try {
			// Preview frames only reach the callback while preview runs, and preview needs a
			// target. This texture is never shown.
			_surfaceTexture = new SurfaceTexture(0);
			_camera.setPreviewTexture(_surfaceTexture);
		} catch (Exception e) {
		}
	}

	/**
	 * The rotation is applied only where images are captured, on the server. A client forwards the
	 * request instead. Each call adds 90 and wraps, so 270 becomes 0.
	 */
	public void increaseRotation() {
		if (_server) {
			_rotation = (_rotation + 90) % 360;
		} else {
			sendString(kRotate);
		}
	}

	private Bitmap convertImage(byte[] data, Camera camera) {
		Camera.Size previewSize = camera.getParameters().getPreviewSize();
		// YuvImage: An YUV image buffer described by an array
		// of 8-bit plane data, and an integer format.
		Log.d("Function",
				"onPreviewFrame: preview size=" + previewSize.height + " "
						+ previewSize.width);
		YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21,
				previewSize.width, previewSize.height, null);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// compressToJpeg: Compress the image as a JPEG and write to the given
		// output stream.
		// Pass in the preview size's rectangle in the image, and a quality parameter
		// (0-100).
		yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width,
				previewSize.height), 100, baos);
		byte[] jpgData = baos.toByteArray();
		Bitmap jpegImage = BitmapFactory.decodeByteArray(jpgData, 0,
				jpgData.length);
		Matrix matrix = new Matrix();
		// The sum can reach 450, for example 270 plus 180. postRotate accepts any angle, so no
		// wrap is needed.
		int degreesToRotate = getDegreesToRotate() + _rotation;
		matrix.postRotate(degreesToRotate);
		return Bitmap.createBitmap(jpegImage, 0, 0, previewSize.width,
				previewSize.height, matrix, false);
	}
	
	private int getDegreesToRotate() {
		WindowManager manager = (WindowManager) _context
				.getSystemService(Context.WINDOW_SERVICE);
		
		//rotation is either 0, 1, 2, or 3.
		int rotation = manager.getDefaultDisplay().getRotation();

		int degrees_to_rotate = 0;
		
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		
		//if height > width then it must be portrait
		if ((((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height))) {
			
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees_to_rotate = 0;
				if (this._cameraIsFrontFacingCamera) {
					degrees_to_rotate = 270;
				} else {
					degrees_to_rotate = 90;
				}
				break;
			case Surface.ROTATION_90:
				degrees_to_rotate = 0;
				if (this._cameraIsFrontFacingCamera) {
					degrees_to_rotate = 0;
				} else {
					degrees_to_rotate = 0;
				}
				break;
			case Surface.ROTATION_180:
				degrees_to_rotate = 90;
				if (this._cameraIsFrontFacingCamera) {
					degrees_to_rotate = 90;
				} else {
					degrees_to_rotate = 90;
				}
				break;
			case Surface.ROTATION_270:
				degrees_to_rotate = 180;
				if (this._cameraIsFrontFacingCamera) {
					degrees_to_rotate = 180;
				} else {
					degrees_to_rotate = 180;
				}
				break;
			}
		}

		// either the device orientation is portrait and the rotation magnitude equals 1 or 3
		// or the device orientation is landscape and the rotation magnitude equals 0 or 2
		// so use rotation as the degrees to rotate
		else {
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees_to_rotate = 0;
				break;
			case Surface.ROTATION_90:
				degrees_to_rotate = 90;
				break;
			case Surface.ROTATION_180:
				degrees_to_rotate = 180;
				break;
			case Surface.ROTATION_270:
				degrees_to_rotate = 270;
				break;
			}
		}
		
		return degrees_to_rotate;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private Camera getGingerbreadCamera() {
		return Camera.open(0);
	}

	private void setFPSToMinRate(Camera.Parameters cameraParameters) {
		List<Integer> frameRates = cameraParameters
				.getSupportedPreviewFrameRates();
		// Scans for the lowest supported preview rate to keep frame processing cheap.
		int absoluteMinRate = frameRates.get(0);
		for (int i = 0; i < frameRates.size(); i++) {
			if (frameRates.get(i) < absoluteMinRate) {
				absoluteMinRate = frameRates.get(i);
			}
		}

		// A non-positive minimum is left unset and the camera keeps its default rate.
		if (absoluteMinRate > 0) {
			cameraParameters.setPreviewFrameRate(absoluteMinRate);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void setFPSToMinRateGingerbread(Camera.Parameters cameraParameters) {
		// uses the first supported preview fps range
		List<int[]> fpsSupportedRanges = cameraParameters
				.getSupportedPreviewFpsRange();
		// Uses the first listed range as is. It is not searched for the lowest.
		int minFPS = fpsSupportedRanges.get(0)[0];
		int maxFPS = fpsSupportedRanges.get(0)[1];
		cameraParameters.setPreviewFpsRange(minFPS, maxFPS);
	}

	public void stop() {

		// Only the server has a camera to release. Both sides release their audio and stop their
		// sender and the chat service, which setupChat never created when Bluetooth was not
		// turned on.
		if (_server) {
			if (_camera != null) {
				// the camera is stopped and released in the preview callback
				cameraShouldStop = true;
			}
		}

		if (_audioRecord != null) {
			_audioRecord.stop();
			_audioRecord.release();
			_audioRecord = null;
		}
		if (_otherSideAudioTrack != null) {
			_otherSideAudioTrack.stop();
			_otherSideAudioTrack.release();
			_otherSideAudioTrack = null;
		}
		StopAudio();
		stopSendingData();
		if (mChatService != null)
			mChatService.stop();

	}

	private void startRecordingAudio() {
		_inRecordMode = false;
		// setup _audioRecord
		if (_audioRecord == null) {

			// After one failed setup, recording is never tried again for this model. _inRecordMode
			// stays false, so audio turns send nothing.
			if (!_audioRecordingAvailable) {
				return;
			}

			int channelConfig = AudioFormat.CHANNEL_IN_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			try {
				_audioBufferSize = AudioRecord.getMinBufferSize(
						SAMPLE_RATE_IN_HZ, channelConfig, audioFormat);

				if (_audioBufferSize < CONST_MIN_BUFFER_SIZE) {
					_audioBufferSize = CONST_MIN_BUFFER_SIZE;
				}

				_audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
						channelConfig, audioFormat, _audioBufferSize);

				int audioRecordState = _audioRecord.getState();
				if (audioRecordState != AudioRecord.STATE_INITIALIZED) {
					_audioRecordingAvailable = false;
					_audioRecord = null;
					return;
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				_audioRecordingAvailable = false;
				_audioRecord = null;
				return;

			}

		}

		_audioRecord.startRecording();

		// release the recorder if recording did not actually start
		if (_audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			_audioRecord.stop();
			_audioRecord.release();
			_audioRecord = null;
		} else {
			_inRecordMode = true;
		}

	}

	private void startSendingData() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				getSamples();
			}
		});
		// Set before the thread starts, so that a stop right after this start is not undone, and
		// an older sender still running ends at its next check.
		_sendingThread = t;
		t.start();
	}

	private void stopSendingData() {
		_sendingThread = null;
	}

	private void stopRecordingAudio() {
		_inRecordMode = false;
		if (_audioRecord != null) {
			_audioRecord.stop();
		}

	}

	/**
	 * Runs on its own thread. This is stop-and-wait flow control: after each audio or image send,
	 * _readyForData stays false until the other side answers kDataReceived. So at most one media
	 * message is in flight. While waiting, the loop spins without sleeping.
	 */
	private void getSamples() {
		try {
			// buffer for PCM16 samples
			byte[] audioBuffer = new byte[_audioBufferSize];
			int amountRead = 0;
			// Set by startSendingData and cleared by stopSendingData. The loop ends on the first
			// check after sending stops or a newer sender starts.
			// alternate between sending audio and images, waiting for the
			// other side to confirm each message
			while (_sendingThread == Thread.currentThread()) {
				if (_readyForData) {
					// Turns alternate audio, image, audio. A turn with nothing to send, such as no
					// recorder or an unchanged image, still passes to the other kind, so one kind
					// never blocks the other.
					if (_nextToSend == NextToSend.audio) {
						if (_inRecordMode) {
							AudioRecord tempAudioRecord = _audioRecord;
							if (tempAudioRecord != null) {
								amountRead = tempAudioRecord.read(audioBuffer,
										0, _audioBufferSize);

								// send bytes to the other phone; a read that fails, as on a
								// recorder stopped or released meanwhile, sends nothing
								if (amountRead > 0) {
									sendAudio(audioBuffer, amountRead);
									_readyForData = false;
									try {
										Thread.sleep(5);
									} catch (Exception e) {
									}
								}
							}
						}
						_nextToSend = NextToSend.image;
					} else if (_nextToSend == NextToSend.image) {
						if (_imageToSend != null) {
							Bitmap imageToSend = _imageToSend;

							// only want to send this if it's different from the
							// last one we sent
							boolean shouldSend = true;
							// This is a reference comparison. Each preview frame yields a new
							// Bitmap, so only a frame that has not been replaced since the last
							// send is skipped. Two pictures with identical content are both sent.
							if (_lastImageSent != null
									&& imageToSend == _lastImageSent) {
								shouldSend = false;
							}

							if (shouldSend) {
								sendImage(imageToSend);
								_lastImageSent = imageToSend;
								_readyForData = false;
								try {
									Thread.sleep(5);
								} catch (Exception e) {
								}
							}

						}
						_nextToSend = NextToSend.audio;
					}
				}
			}
		} catch (Exception e) {
			if (D)
				Log.e(TAG, e.getMessage());
		}
	}

	private boolean checkIfDiscoverableAndEnableIfNecessary() {
		if (D)
			Log.d(TAG, "ensure discoverable");

		boolean alreadyDiscoverable = true;

		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					BLUETOOTH_DISCOVERABLE_SECONDS);
			_babyMonitorView.launchIntentForResult(discoverableIntent,
					REQUEST_MAKE_DISCOVERABLE);
			alreadyDiscoverable = false;
		}

		return alreadyDiscoverable;

	}

	private void setupChat() {
		Log.d(TAG, "setupChat()");

		// Initialize the BluetoothChatService to perform bluetooth
		// connections
		mChatService = new BluetoothChatService(_context, mHandler);

		if (isServer()) {
			// When the device is not yet discoverable, the service is started later from the
			// REQUEST_MAKE_DISCOVERABLE result instead.
			if (checkIfDiscoverableAndEnableIfNecessary()) {
				// Only start the service once allowing discovery
				mChatService.start();
				requestedWaitForConnectionDialogToFinish = false;
				_babyMonitorView.launchIntentForResult(waitForConnectionIntent,
						REQUEST_WAIT_FOR_CONNECTION);
			}
		} else {
			Intent serverIntent = new Intent(_context, DeviceListActivity.class);
			_babyMonitorView.launchIntentForResult(serverIntent,
					REQUEST_CONNECT_DEVICE);
		}
	}

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // state change
				if (D)
					Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case 3: // connected

					if (D)
						Log.d(TAG, "Connected to " + mConnectedDeviceName);

					// Set before cancelling the waiting dialog, so its REQUEST_WAIT_FOR_CONNECTION
					// result is not treated as the user giving up.
					requestedWaitForConnectionDialogToFinish = true;
					_babyMonitorView.cancelIntent(REQUEST_WAIT_FOR_CONNECTION);

					// Only the server opens the camera and starts sending on connect. The client
					// starts only after its phone is switched on. Both sides prepare playback for
					// incoming audio.
					if (_server) {
						startVideoPreview();
						startRecordingAudio();
						startSendingData();
					}

					_babyMonitorView.showToast(_context
							.getString(R.string.tapPhotoToRotate), Toast.LENGTH_LONG);
					startStreamingAudio();
					break;
				}
				break;
			case 2: // message read
				// arg1 carries the message type, arg2 the payload length, and obj the buffer
				// holding the bytes.
				byte messageType = (byte) msg.arg1;
				int arrayLength = msg.arg2;
				byte[] readBuffer = (byte[]) msg.obj;
				switch (messageType) {
				case MESSAGE_TYPE_STRING:
					// construct a string from the buffer
					String readMessage = new String(readBuffer, 0, arrayLength);
					processReceivedStringMessage(readMessage);
					break;
				case MESSAGE_TYPE_IMAGE:
					Bitmap receivedImage = BitmapFactory.decodeByteArray(
							readBuffer, 0, arrayLength);
					_babyMonitorView.imageReceived(receivedImage);
					// Acknowledges the image so the sender's loop may send its next message.
					// Without this reply the sender stops sending.
					sendString(kDataReceived);
					_lastImageReceived = receivedImage;
					break;
				case MESSAGE_TYPE_AUDIO:
					// play audio
					try {
						_otherSideAudioTrack.write(readBuffer, 0, arrayLength);
					} catch (Exception e) {
					}

					// Acknowledged even when playback threw, so a failed write does not stall the
					// sender.
					sendString(kDataReceived);
					break;
				}
				break;
			case 3: // device name
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(
						"device_name");
				break;
			case 4: // connection finished
				// A result code is only reported when the other phone ended the session.
				if (!_thisSideDisconnectedFirst) {
					int resultCode;
					if (_server) {
						resultCode = BabyMonitorView.RESULT_DISCONNECTED_WAS_SERVER;
					}

					else {
						resultCode = BabyMonitorView.RESULT_DISCONNECTED_WAS_CLIENT;
					}
					_babyMonitorView.setActivityResult(resultCode);
				}

				_babyMonitorView.finishBabyMonitorView();
				break;
			}
		}
	};

	private void processReceivedStringMessage(String message) {
		if (message.equals(kPlayMusic)) {
			if (_server) {
				PlayMusic();
			}
			_musicOn = true;
			sendMusicStateToBabyMonitorView();
		} else if (message.equals(kStopMusic)) {
			if (_server) {
				StopMusic();
			}
			_musicOn = false;
			sendMusicStateToBabyMonitorView();
		} else if (message.equals(kPhoneOn)) {
			// IF THIS SIDE IS THE SERVER THEN WE DON'T NEED TO DO THINGS LIKE
			// RECORD AUDIO
			// OR SEND AUDIO AND VIDEO SINCE WE WOULD HAVE ALREADY DONE THAT.
			// IT'S ONLY NECESSARY TO DO THIS
			// IF THIS SIDE IS THE CLIENT
			if (!_server) {
				startRecordingAudio();
				startSendingData();
			}
			_phoneOn = true;
			sendPhoneStateToBabyMonitorView();
		} else if (message.equals(kPhoneOff)) {
			// IF THIS SIDE IS THE SERVER THEN WE DON'T NEED TO DO THINGS LIKE
			// RECORD AUDIO
			// OR SEND AUDIO AND VIDEO SINCE WE WOULD HAVE ALREADY DONE THAT.
			// IT'S ONLY NECESSARY TO DO THIS
			// IF THIS SIDE IS THE CLIENT
			if (!_server) {
				stopRecordingAudio();
				stopSendingData();
			}
			_phoneOn = false;
			sendPhoneStateToBabyMonitorView();
		} else if (message.equals(kDataReceived)) {
			_readyForData = true;
		} else if (message.equals(kRotate)) {

			increaseRotation();

		} else if (message.equals(kNoVideo)) {
			_noVideoImage = BitmapFactory.decodeResource(
					_context.getResources(), R.raw.novideo);
			_babyMonitorView.imageReceived(_noVideoImage);

		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				mChatService.connect(device);

				requestedWaitForConnectionDialogToFinish = false;

				_babyMonitorView.launchIntentForResult(waitForConnectionIntent,
						REQUEST_WAIT_FOR_CONNECTION);
			} else {
				_babyMonitorView.finishBabyMonitorView();
				_babyMonitorView = null;
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				_babyMonitorView.finishBabyMonitorView();
				_babyMonitorView = null;
			}
			break;
		case REQUEST_MAKE_DISCOVERABLE:
			// When the request to make the device discoverable returns
			if (resultCode == Activity.RESULT_OK
					|| resultCode == BLUETOOTH_DISCOVERABLE_SECONDS) {
				// Bluetooth is discoverable
				Log.d(TAG, "Bluetooth is now discoverable");

				// Start the chat service
				mChatService.start();

				requestedWaitForConnectionDialogToFinish = false;
				_babyMonitorView.launchIntentForResult(waitForConnectionIntent,
						REQUEST_WAIT_FOR_CONNECTION);
			} else {
				// User did not make the device discoverable or an error occurred
				Log.d(TAG, "BT not discoverable");
				_babyMonitorView.finishBabyMonitorView();
				_babyMonitorView = null;
			}
			break;
		case REQUEST_WAIT_FOR_CONNECTION:
			Log.d(TAG, "wait for connection finished");
			// Only a dialog closed by something other than a connection ends the monitor view.
			if (!requestedWaitForConnectionDialogToFinish) {
				_babyMonitorView.finishBabyMonitorView();
				_babyMonitorView = null;
			}
			break;
		}

	}

	/**
	 * First sends the message type in a single byte so that the client knows
	 * how to decode the bytes. Next sends an int representing number of bytes to
	 * be sent, and then follows with the bytes of the message
	 * 
	 */
	private void sendMessage(byte messageType, int messageLength,
			byte[] messageData) {
		// Each frame on the link is one type byte, then a 4-byte big-endian length (ByteBuffer's
		// default order), then the payload. For example, "rotate" goes out as 1, 00 00 00 06, then
		// 6 bytes. The receiver relies on this layout to split and decode messages.
		ByteBuffer messageLengthByteBuffer = ByteBuffer
				.allocate(INT_LENGTH_IN_BYTES);
		messageLengthByteBuffer.putInt(messageLength);
		byte[] messageLengthBytes = messageLengthByteBuffer.array();

		// The three writes must go out as one unit. The sending thread and the UI or handler
		// thread both call this, and interleaved writes would corrupt the framing.
		synchronized (writeLock) {
			mChatService.write(messageType);
			mChatService.write(messageLengthBytes, 0, INT_LENGTH_IN_BYTES);
			mChatService.write(messageData, 0, messageLength);
		}
	}

	private void sendString(String message) {
		byte[] stringBytesArray = message.getBytes();
		sendMessage(MESSAGE_TYPE_STRING, stringBytesArray.length,
				stringBytesArray);
	}

	private void sendImage(Bitmap image) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY_PERCENT, stream);
		byte[] imageBytesArray = stream.toByteArray();
		sendMessage(MESSAGE_TYPE_IMAGE, imageBytesArray.length,
				imageBytesArray);
	}

	private void sendAudio(byte[] bytes, int amountToSend) {
		sendMessage(MESSAGE_TYPE_AUDIO, amountToSend, bytes);
	}

	private void startStreamingAudio() {
		int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int streamType = AudioManager.STREAM_MUSIC;
		int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE_IN_HZ,
				channelConfiguration, audioEncoding);

		if (bufferSize < CONST_MIN_BUFFER_SIZE) {
			bufferSize = CONST_MIN_BUFFER_SIZE;
		}

		_otherSideAudioTrack = new AudioTrack(streamType, SAMPLE_RATE_IN_HZ,
				channelConfiguration, audioEncoding, bufferSize,
				AudioTrack.MODE_STREAM);
		_otherSideAudioTrack.play();

	}

}
