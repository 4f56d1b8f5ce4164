/*
 * Runs both phones in one Robolectric process and checks what passes between them. connect()
 * brings up a baby side and a parent side from two first screens, links their sockets through
 * join() and waits until the baby's voice is heard. One application object serves both, so each
 * side's model is read as soon as that side is picked, and returnToFirstScreen puts the right one
 * back before a monitor's result reaches its chooser. Shadows fake the hardware: each recorder
 * gives its own voice byte, audio tracks note what they play in heard, and camera frames are
 * injected through Host.Lens.
 */
package com.beldalor.grannysmithsbabymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// Two phones, each run from its first screen, joined by the radio.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.Radio.class, Host.Lens.class })
public class TwoPhonesTest {
	// These match the bytes the microphone provider gives the first and the second recorder it
	// sees.
	private static final byte BABY_VOICE = 1;
	private static final byte PARENT_VOICE = 2;
	// Centre colours of a button picture when it is on and when it is off, read through
	// Host.shownColor.
	private static final int ON = Color.rgb(46, 160, 67);
	private static final int OFF = Color.rgb(150, 150, 150);
	// Centre colour of the photo view when there is no camera frame.
	private static final int NO_VIDEO = Color.rgb(60, 60, 60);

	private final BabyMonitorApplication app = BabyMonitorApplication.getInstance();
	// Keyed by recorder, so each recorder keeps the byte it got on its first read; concurrent,
	// because reads and checks may come from different threads.
	private final Map<AudioRecord, Byte> microphones = new ConcurrentHashMap<>();
	// First bytes of played audio: a voice counts as heard if any track plays it.
	private final Set<Byte> heard = ConcurrentHashMap.newKeySet();
	// Every MediaPlayer created, in order, so players.get(0) is the first one made by either
	// phone.
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
	private ChooseSideActivity babyChooser, parentChooser;
	private MonitorActivity babyMonitor, parentMonitor;
	private BabyMonitorModel babyModel, parentModel;

	private void connect(boolean camera) throws IOException {
		// Set before either phone starts, so the baby side either opens a camera or gets null.
		Host.Lens.present = camera;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Already on and discoverable, so the baby side goes straight to listening, and its next
		// request is the waiting dialog.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		BluetoothDevice babyPhone = adapter.getRemoteDevice("00:11:22:33:44:01");
		BluetoothDevice parentPhone = adapter.getRemoteDevice("00:11:22:33:44:02");
		// Only the baby's phone is bonded, so it is row 0 of the paired list that is clicked
		// below.
		shadowOf(adapter).setBondedDevices(Set.of(babyPhone));
		// Every media source reports a length of 1000 ms with no preparation delay, so a player
		// can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Each phone's microphone hears its own voice: the baby's opens first.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// computeIfAbsent with size() + 1 numbers recorders in the order of their first
				// read: the first gets 1, the second gets 2. Every byte of every buffer is that
				// number, so whatever a track plays starts with it.
				Arrays.fill(buffer, offset, offset + size, microphones.computeIfAbsent(record, r -> (byte) (microphones.size() + 1)));
				return size;
			}
		});
		// Keeping data[0] is enough, because every byte a recorder gives is the same.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data[0]));

		babyChooser = Robolectric.setupActivity(ChooseSideActivity.class);
		babyChooser.findViewById(R.id.babyImageView).performClick();
		// Read now, because picking the parent side next replaces the application's model.
		babyModel = app.getModel();
		babyMonitor = Host.open(babyChooser, MonitorActivity.class);
		// Taken off the queue, so later checks on the baby monitor see only what comes after.
		shadowOf(babyMonitor).getNextStartedActivityForResult(); // the waiting dialog

		// Made before the parent side connects; join below links it to the socket the baby side
		// accepts.
		BluetoothSocket parentSocket = babyPhone.createRfcommSocketToServiceRecord(UUID.randomUUID());
		parentChooser = Robolectric.setupActivity(ChooseSideActivity.class);
		parentChooser.findViewById(R.id.minderImageAndNameLayout).performClick();
		parentModel = app.getModel();
		parentMonitor = Host.open(parentChooser, MonitorActivity.class);
		DeviceListActivity list = Host.open(parentMonitor, DeviceListActivity.class);
		((android.widget.ListView) list.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
		Host.returnResult(parentMonitor, list);
		shadowOf(parentMonitor).getNextStartedActivityForResult(); // the waiting dialog

		// deviceConnected makes the listening socket's accept() return a socket from parentPhone,
		// and join links that socket to the parent's.
		join(shadowOf(Host.Radio.listening).deviceConnected(parentPhone), parentSocket);
		// No test step runs until two toasts have shown and the baby's voice has been heard.
		Host.idleUntil(() -> ShadowToast.shownToastCount() == 2 && heard.contains(BABY_VOICE));
	}

	@After
	public void hangUp() {
		// parentModel is set after babyModel, so a non-null parentModel means both exist.
		if (parentModel != null) {
			babyModel.stop();
			parentModel.stop();
		}
	}

	// The radio: what each phone writes, the other reads, until either closes its socket.
	private static void join(BluetoothSocket baby, BluetoothSocket parent) {
		// Each side's writes feed the other side's input stream.
		shadowOf(baby).setOutputStream(shadowOf(parent).getInputStreamFeeder());
		shadowOf(parent).setOutputStream(shadowOf(baby).getInputStreamFeeder());
		new Thread(() -> {
			try {
				// Waits for both sides to connect, then for either to disconnect, and only then
				// closes both input feeders. A reader blocked in readByte then gets end of stream,
				// and its link ends. Errors end the watcher quietly.
				while (!(baby.isConnected() && parent.isConnected())) {
					Thread.sleep(5);
				}
				while (baby.isConnected() && parent.isConnected()) {
					Thread.sleep(5);
				}
				shadowOf(baby).getInputStreamFeeder().close();
				shadowOf(parent).getInputStreamFeeder().close();
			} catch (IOException | InterruptedException e) {
			}
		}).start();
	}

	@Test
	public void connectingReadiesBothSidesAndStartsTheBabysCamera() throws IOException {
		connect(true);

		// Once both sides are up, tapPhotoToRotate is the last toast shown.
		assertEquals(app.getString(R.string.tapPhotoToRotate), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(Host.Lens.opened).isPreviewing());
	}

	@Test
	public void aCameraFrameShowsTurnedOnBothScreensOnceASecondAtMost() throws IOException {
		connect(true);
		shadowOf(Host.Lens.opened).invokePreviewCallback(frame());
		Bitmap shownOnBaby = Host.shown(babyMonitor, R.id.photoImageView);
		// The 640x480 frame is shown a quarter turned, 480 wide. Its bright lower half lands on
		// the left, so (40, 320) is bright and the mirrored point (439, 319) is dark.
		assertBrightAt(shownOnBaby, 480, 40, 320);

		shadowOf(Host.Lens.opened).invokePreviewCallback(frame());
		// The second frame arrives within a second of the first, so the shown bitmap is the same
		// object.
		assertSame(shownOnBaby, Host.shown(babyMonitor, R.id.photoImageView));
		// The parent's picture comes over the link, so the test waits for it.
		Host.idleUntil(() -> Host.shown(parentMonitor, R.id.photoImageView) != null);
		assertBrightAt(Host.shown(parentMonitor, R.id.photoImageView), 480, 40, 320);
	}

	@Test
	public void withoutACameraBothScreensShowNoVideo() throws IOException {
		connect(false);
		// Waits until the parent shows any picture at all.
		Host.idleUntil(() -> Host.shown(parentMonitor, R.id.photoImageView) != null);

		assertEquals(NO_VIDEO, Host.shownColor(babyMonitor, R.id.photoImageView));
		assertEquals(NO_VIDEO, Host.shownColor(parentMonitor, R.id.photoImageView));
	}

	@Test
	public void theParentHearsTheBabysMicrophone() throws IOException {
		connect(true);

		// Only the baby's byte is heard: the parent's microphone is not sent until the phone
		// button is pressed.
		assertEquals(Set.of(BABY_VOICE), heard);
	}

	@Test
	public void musicButtonOnEitherSideStartsAndStopsTheLullabyOnTheBabysPhone() throws IOException {
		connect(true);
		// Pressed on the parent's phone, yet the lullaby plays on the baby's phone, and the button
		// must turn ON on both screens.
		parentMonitor.findViewById(R.id.musicButtonImageView).performClick();
		Host.idleUntil(() -> Host.shownColor(babyMonitor, R.id.musicButtonImageView) == ON);
		// The lullaby is the only player made so far.
		MediaPlayer lullaby = players.get(0);
		assertTrue(lullaby.isPlaying() && lullaby.isLooping());
		assertEquals(ON, Host.shownColor(parentMonitor, R.id.musicButtonImageView));

		babyMonitor.findViewById(R.id.musicButtonImageView).performClick();
		// Stopping on the baby's side takes effect there at once; the parent's button follows over
		// the link.
		assertFalse(lullaby.isPlaying());
		Host.idleUntil(() -> Host.shownColor(parentMonitor, R.id.musicButtonImageView) == OFF);
		assertEquals(OFF, Host.shownColor(babyMonitor, R.id.musicButtonImageView));
	}

	@Test
	public void phoneButtonSendsTheParentsMicrophoneToTheBabysPhone() throws IOException {
		connect(true);
		parentMonitor.findViewById(R.id.phoneButtonImageView).performClick();
		// Waits both for the parent's voice at the baby's speaker and for the baby's button to
		// turn ON.
		Host.idleUntil(() -> heard.contains(PARENT_VOICE) && Host.shownColor(babyMonitor, R.id.phoneButtonImageView) == ON);
		assertEquals(ON, Host.shownColor(parentMonitor, R.id.phoneButtonImageView));

		parentMonitor.findViewById(R.id.phoneButtonImageView).performClick();
		Host.idleUntil(() -> Host.shownColor(babyMonitor, R.id.phoneButtonImageView) == OFF);
		assertEquals(OFF, Host.shownColor(parentMonitor, R.id.phoneButtonImageView));
	}

	@Test
	public void tappingThePictureOnEitherSideTurnsTheNextOneAQuarterFurther() throws IOException {
		connect(true);
		shadowOf(Host.Lens.opened).invokePreviewCallback(frame());
		Host.idleUntil(() -> Host.shown(parentMonitor, R.id.photoImageView) != null);

		// One more quarter makes a half turn: 640 wide again, bright at (320, 40) near the top and
		// dark at (319, 439). The baby's tap then makes three quarters: 480 wide and bright at
		// (440, 320) on the right.
		parentMonitor.findViewById(R.id.photoImageView).performClick();
		// The new angle shows only on a later frame; nextFrame waits past the one-a-second limit
		// before sending it.
		nextFrame();
		assertBrightAt(Host.shown(babyMonitor, R.id.photoImageView), 640, 320, 40);
		Host.idleUntil(() -> Host.shown(parentMonitor, R.id.photoImageView).getWidth() == 640);
		assertBrightAt(Host.shown(parentMonitor, R.id.photoImageView), 640, 320, 40);

		babyMonitor.findViewById(R.id.photoImageView).performClick();
		nextFrame();
		assertBrightAt(Host.shown(babyMonitor, R.id.photoImageView), 480, 440, 320);
	}

	@Test
	public void whenTheParentLeavesTheBabysPhoneShowsASilentDisconnectedDialog() throws IOException {
		connect(true);
		parentMonitor.findViewById(R.id.phoneButtonImageView).performClick();
		Host.idleUntil(() -> heard.contains(PARENT_VOICE));
		// Taken before leaving, so the test can check afterwards that both were released.
		AudioRecord microphone = ReflectionHelpers.getField(parentModel, "_audioRecord");
		AudioTrack speaker = ReflectionHelpers.getField(parentModel, "_otherSideAudioTrack");
		parentMonitor.onBackPressed();
		// The side that leaves starts nothing when it returns, so there is no dialog.
		assertNull(returnToFirstScreen(parentChooser, parentMonitor, parentModel));
		assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.getState());

		// The baby's monitor finishes by itself once the link drops.
		Host.idleUntil(babyMonitor::isFinishing);
		Intent dialog = returnToFirstScreen(babyChooser, babyMonitor, babyModel);
		Robolectric.buildActivity(DisconnectedDialogActivity.class, dialog).setup();
		// The baby's dialog creates no player: no alarm and no lullaby.
		assertTrue(players.isEmpty());
	}

	@Test
	public void whenTheBabyLeavesTheParentsPhoneSoundsTheAlarmUntilOK() throws IOException {
		connect(true);
		babyMonitor.onBackPressed();
		assertNull(returnToFirstScreen(babyChooser, babyMonitor, babyModel));

		Host.idleUntil(parentMonitor::isFinishing);
		Intent dialog = returnToFirstScreen(parentChooser, parentMonitor, parentModel);
		ActivityController<DisconnectedDialogActivity> controller = Robolectric.buildActivity(DisconnectedDialogActivity.class, dialog).setup();
		// On the parent's side, the dialog's alarm is the first player made in this test.
		MediaPlayer alarm = players.get(0);
		assertTrue(alarm.isPlaying() && alarm.isLooping());

		((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(controller.get().isFinishing());
		// Pausing and stopping the dialog must release the alarm and leave it in the END state.
		controller.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
	}

	// Each phone's application holds its own model.
	private Intent returnToFirstScreen(ChooseSideActivity chooser, MonitorActivity monitor, BabyMonitorModel model) {
		// The application holds one model, which the chooser reads when the monitor returns, so
		// the matching side's model is set first.
		ReflectionHelpers.setField(app, "model", model);
		shadowOf(app).clearNextStartedActivities();
		Host.returnResult(chooser, monitor);
		return shadowOf(app).getNextStartedActivity();
	}

	// Lets the baby's phone take in what was sent, then delivers a frame a second later.
	private void nextFrame() {
		// 1100 ms, more than a second since the last frame; idling meanwhile lets messages from
		// the link be handled.
		long due = System.currentTimeMillis() + 1100;
		Host.idleUntil(() -> System.currentTimeMillis() > due);
		shadowOf(Host.Lens.opened).invokePreviewCallback(frame());
	}

	// A 640x480 NV21 preview frame, dark above and bright below.
	private static byte[] frame() {
		// NV21 holds 640*480 luma bytes and then interleaved V and U at a quarter of that each, so
		// 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// Luma 16 in the top 240 rows and 235 in the bottom 240 are black and white in video
		// range; chroma 128 means no colour.
		Arrays.fill(frame, 0, 640 * 240, (byte) 16);
		Arrays.fill(frame, 640 * 240, 640 * 480, (byte) 235);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		return frame;
	}

	private static void assertBrightAt(Bitmap picture, int width, int x, int y) {
		assertEquals(width, picture.getWidth());
		// Red above 200 at (x, y) and below 50 at the point mirrored through the centre, which
		// fixes the direction of the turn.
		assertTrue(Color.red(picture.getPixel(x, y)) > 200);
		assertTrue(Color.red(picture.getPixel(picture.getWidth() - 1 - x, picture.getHeight() - 1 - y)) < 50);
	}
}
