/*
 * Checks IMU_Thread under Robolectric, with the Bluetooth adapter, device and socket shadowed by
 * the StandIn classes, so each StandInImu put in range is found by discovery, pairs and serves its
 * packets over pipes. Each test builds a fresh IMU_Thread, sets up devices and options, and calls
 * connect(). It then polls getDevice(), getConnectionState() and getConnectionError() while idling
 * the main looper, where discovery and pairing broadcasts arrive. After each test the thread is
 * terminated and joined.
 */
package com.obtebex.imu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.obtebex.imu.stubs.StandInBluetoothAdapter;
import com.obtebex.imu.stubs.StandInBluetoothDevice;
import com.obtebex.imu.stubs.StandInBluetoothSocket;
import com.obtebex.imu.stubs.StandInImu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StandInBluetoothAdapter.class, StandInBluetoothDevice.class, StandInBluetoothSocket.class })
public class IMU_ThreadTest
{
  private static final float HALF_PI = (float)(Math.PI / 2);

  // Gives each test its own empty log file, deleted afterwards.
  @Rule public TemporaryFolder mFolder = new TemporaryFolder();

  private IMU_Thread mImu;

  @Before
  public void start()
  {
    // No start call follows: startsIdleWithReceiversAndTerminates expects four receivers
    // registered after this constructor alone.
    mImu = new IMU_Thread(RuntimeEnvironment.getApplication());
  }

  @After
  public void stop() throws InterruptedException
  {
    // Ends the thread even when a test left it connected; the join is bounded, so a stuck thread
    // cannot hang the run.
    mImu.terminate();
    mImu.join(10000);
  }

  // Idle the main looper, where broadcasts are delivered, until done or 15 s have passed
  private static void waitFor(BooleanSupplier done) throws InterruptedException
  {
    // waitFor does not fail on timeout; each caller asserts afterwards, so a missed condition
    // shows up as an assertion with the actual value.
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end)
    {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  // Wait for the reading of a packet and keep a copy of it, as an app would
  private IMU_Device reading(int packetNumber) throws InterruptedException
  {
    IMU_Device[] device = { null };
    // The lambda stores what it saw, so the copy below is of the device that met the condition,
    // not of a later fetch.
    waitFor(() -> (device[0] = mImu.getDevice()) != null && device[0].packetNumber == packetNumber);
    IMU_Device copy = new IMU_Device(device[0]); // null: no reading came
    assertEquals(packetNumber, copy.packetNumber);
    return copy;
  }

  private String error() throws InterruptedException
  {
    // State alone would match at once, since a new thread is idle; requiring the error as well
    // waits for the failed attempt to finish.
    waitFor(() -> mImu.getConnectionError() != null && mImu.getConnectionState() == IMU_Thread.STATE_IDLE);
    assertEquals(IMU_Thread.STATE_IDLE, mImu.getConnectionState());
    return mImu.getConnectionError();
  }

  @Test
  public void startsIdleWithReceiversAndTerminates() throws Exception
  {
    waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size() == 4);
    assertEquals(4, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    assertEquals(IMU_Thread.STATE_IDLE, mImu.getConnectionState());
    assertNull(mImu.getDevice());

    mImu.terminate();
    mImu.join(10000);
    assertFalse(mImu.isAlive());
    // Terminating is expected to unregister all four receivers.
    assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
  }

  @Test
  public void connectTakesTheStrongestImuFoundByAddress() throws Exception
  {
    // The headset is strongest at -30 but is not taken as an IMU; of the others the -50 device
    // beats -60 and -80, and packet 2, sent only by it, shows which one was connected.
    new StandInImu("00:11:22:33:44:55", (short)-30, "Headset").packet(9, 0, 0, 0, 0).comeInRange();
    new StandInImu("00:80:E1:00:00:01", (short)-60, "Amp'ed Up! 1").packet(1, 0, 0, 0, 0).comeInRange();
    new StandInImu("00:80:E1:B2:00:02", (short)-50, null).packet(2, 0, 0, 0, 0).comeInRange();
    new StandInImu("00:80:E1:B2:00:03", (short)-80, null).packet(3, 0, 0, 0, 0).comeInRange();
    mImu.connect();
    assertEquals(2, reading(2).packetNumber);
  }

  @Test
  public void connectTakesTheStrongestImuFoundByName() throws Exception
  {
    // Here the device taken by its name, at -40, beats the one found by address at -70, and the
    // stronger headset is again passed over.
    new StandInImu("00:80:E1:B2:00:02", (short)-70, null).packet(2, 0, 0, 0, 0).comeInRange();
    new StandInImu("00:80:E1:00:00:01", (short)-40, "Amp'ed Up! 1").packet(1, 0, 0, 0, 0).comeInRange();
    new StandInImu("00:11:22:33:44:55", (short)-30, "Headset").packet(9, 0, 0, 0, 0).comeInRange();
    mImu.connect();
    assertEquals(1, reading(1).packetNumber);
  }

  @Test
  public void connectPairsWithThePasskey() throws Exception
  {
    // Unbonded, createBond broadcasts a pairing request with the random passkey; the device bonds
    // only if IMU_Thread sets that passkey as the PIN and confirms.
    BluetoothDevice device = new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(1, 0, 0, 0, 0).comeInRange();
    assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    mImu.connect();
    reading(1);
    assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
  }

  @Test
  public void rejectedPairingIsAnError() throws Exception
  {
    BluetoothDevice device = new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(1, 0, 0, 0, 0).comeInRange();
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING); // a pairing under way on the phone
    mImu.connect();
    // With a bond already under way, createBond returns true and sends no request, so the thread
    // can only wait; this log line shows it has reached that wait.
    waitFor(() -> ShadowLog.getLogsForTag(IMU_Thread.TAG).stream().anyMatch(l -> l.msg.equals("Pairing with IMU-device!")));
    Thread.sleep(500); // let the connection wait for the bond
    shadowOf(device).setBondState(BluetoothDevice.BOND_NONE); // the user rejects it
    assertEquals("IMU: unable to pair with IMU device!", error());
  }

  @Test
  public void handshakeIntegratesTheFirstPacket() throws Exception
  {
    // 513 is 2*256+1, so both number bytes are non-zero, and 513 only comes back if both are read,
    // high byte first, as putShort wrote them.
    BluetoothDevice device = new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(513, 1, 2, 3, 0.5f).comeInRange();
    shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    mImu.connect();
    IMU_Device d = reading(513);
    assertEquals(IMU_Thread.STATE_NORMAL, mImu.getConnectionState());
    // The expected values show the first packet integrated at angle zero from a zero origin: dx of
    // 1 lands as x -1, dy and dz add as they are, and the angle becomes da.
    assertEquals(-1, d.x, 1e-4);
    assertEquals(2, d.y, 1e-4);
    assertEquals(3, d.z, 1e-4);
    assertEquals(0.5, d.angle, 1e-4);
  }

  @Test
  public void trackTurnsNewPacketsByTheAngleFromTheStartPoint() throws Exception
  {
    // Trace: packet 1 at angle 0 gives x 10-1=9, y 20+2=22, z 5.5 and angle HALF_PI; its repeat
    // has the same number and is not integrated again; packet 2 is turned by the HALF_PI reached
    // before it, so its dx of 2 goes to y, 22+2=24, and x stays 9; the angle HALF_PI+3, about
    // 4.57, is past PI and wraps by subtracting 2*PI.
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null)
      .packet(1, 1, 2, 0.5f, HALF_PI).packet(1, 1, 2, 0.5f, HALF_PI).packet(2, 2, 0, 0, 3).comeInRange();
    mImu.setStartPoint(10, 20, 5);
    mImu.connect();
    IMU_Device d = reading(2);
    assertEquals(9, d.x, 1e-4);
    assertEquals(24, d.y, 1e-4);
    assertEquals(5.5, d.z, 1e-4);
    assertEquals(HALF_PI + 3 - 2 * Math.PI, d.angle, 1e-4);
    // timeLabel is in seconds; 5 s of slack covers the wait.
    assertEquals(System.currentTimeMillis() / 1000, d.timeLabel, 5);
  }

  @Test
  public void angleWrapsBelowMinusPi() throws Exception
  {
    // -3 plus -1 gives -4, below -PI, so 2*PI is added, about 2.28.
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(1, 0, 0, 0, -3).packet(2, 0, 0, 0, -1).comeInRange();
    mImu.connect();
    assertEquals(-4 + 2 * Math.PI, reading(2).angle, 1e-4);
  }

  @Test
  public void setStartPointMovesTheOriginAndZeroesTheIntegrated() throws Exception
  {
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(1, 1, 2, 0.5f, 1).comeInRange();
    mImu.connect();
    reading(1);
    // No packet arrives after this; the test expects the current reading itself moved to the start
    // point with its angle zeroed.
    mImu.setStartPoint(4, 5, 6);
    assertEquals(4, mImu.getStartPointX(), 0);
    assertEquals(5, mImu.getStartPointY(), 0);
    assertEquals(6, mImu.getStartPointZ(), 0);
    IMU_Device d = reading(1);
    assertEquals(4, d.x, 0);
    assertEquals(5, d.y, 0);
    assertEquals(6, d.z, 0);
    assertEquals(0, d.angle, 0);
  }

  @Test
  public void logFileGetsALineForEachNewPacket() throws Exception
  {
    File log = mFolder.newFile();
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null)
      .packet(1, 1, 0, 0, 0).packet(1, 1, 0, 0, 0).packet(2, 0, 0, 0.5f, 0).comeInRange();
    mImu.setLogFile(log.getPath());
    mImu.connect();
    waitFor(() -> lines(log).size() >= 2);
    String today = String.format("%tF ", new Date());
    List<String> lines = lines(log);
    // A line starts with x, y, z and angle to three decimals, then the date: 25 plus 11 characters
    // make the 36 compared, and the time follows.
    assertEquals("-1.000 0.000 0.000 0.000 " + today, lines.get(0).substring(0, 36));
    assertEquals("-1.000 0.000 0.500 0.000 " + today, lines.get(1).substring(0, 36));
    assertTrue(lines.get(1).matches(".* \\d\\d:\\d\\d:\\d\\d"));
  }

  private static List<String> lines(File file)
  {
    // Turns an I/O failure into a test failure so the BooleanSupplier in waitFor can call this.
    try { return Files.readAllLines(file.toPath()); }
    catch (java.io.IOException e) { throw new AssertionError(e); }
  }

  @Test
  public void noImuFoundIsAnError() throws Exception
  {
    // Only a device not taken as an IMU is in range, so discovery finishes without a candidate.
    new StandInImu("00:11:22:33:44:55", (short)-30, "Headset").packet(1, 0, 0, 0, 0).comeInRange();
    mImu.connect();
    assertEquals("IMU: unable to find IMU devices!", error());

    // Bluetooth is off: discovery fails to start
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(1, 0, 0, 0, 0).comeInRange();
    // An IMU is in range now, but with the adapter off startDiscovery returns false and sends no
    // broadcasts, giving the same error.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    mImu.connect();
    assertEquals("IMU: unable to find IMU devices!", error());
  }

  @Test
  public void silentImuTimesOutConnecting() throws Exception
  {
    // Without packets StandInImu accepts the start command and then sends nothing, so no first
    // packet comes within 2000 ms.
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null).comeInRange();
    mImu.setConnectTimeout(2000);
    mImu.connect();
    assertEquals("IMU: connection timeout!", error());
  }

  @Test
  public void imuThatStopsSendingTimesOutUpdating() throws Exception
  {
    // After packet 1 StandInImu waits for an acknowledgement with nothing more to send, so updates
    // stop.
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(1, 0, 0, 0, 0).comeInRange();
    mImu.setUpdateTimeout(1000);
    mImu.connect();
    reading(1);
    assertEquals("IMU: update timeout!", error());
    // A timed-out update is expected to clear the device.
    assertNull(mImu.getDevice());
  }

  @Test
  public void disconnectReturnsToIdle() throws Exception
  {
    new StandInImu("00:80:E1:B2:00:01", (short)-50, null).packet(1, 0, 0, 0, 0).comeInRange();
    mImu.connect();
    reading(1);
    Thread.sleep(500); // let the update block on its read
    // The socket's close() closes its pipes, ending the blocked read; the state should then return
    // to idle with the device cleared.
    mImu.disconnect();
    waitFor(() -> mImu.getConnectionState() == IMU_Thread.STATE_IDLE);
    assertEquals(IMU_Thread.STATE_IDLE, mImu.getConnectionState());
    assertNull(mImu.getDevice());
  }
}
