/*
 * Drives IMU_Thread as an app would, from a scene file of devices and packets. It puts each device
 * in range, applies the start point, log file and timeouts from system properties, connects, and
 * polls state and readings while idling the main looper, printing each state change and new packet
 * number. The run ends when the thread falls back to idle after leaving it, printing the error, or
 * by disconnecting after 2 s in normal state without a new packet; the thread is then terminated
 * and joined.
 */
package com.obtebex.imu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtebex.imu.stubs.StandInBluetoothAdapter;
import com.obtebex.imu.stubs.StandInBluetoothDevice;
import com.obtebex.imu.stubs.StandInBluetoothSocket;
import com.obtebex.imu.stubs.StandInImu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/*
 * The example: an app's part over the stand-ins of stubs/. Run it as
 *   mvn -q test -Dtest=ImuExample -Dimu.scene=FILE [-Dimu.start="X Y Z"] [-Dimu.log=FILE] [-Dimu.timeout=MS]
 * A scene has lines `device ADDRESS RSSI NAME...` and `packet NUMBER DX DY DZ DA` (sent by the last device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { StandInBluetoothAdapter.class, StandInBluetoothDevice.class, StandInBluetoothSocket.class })
public class ImuExample
{
  @Test
  public void run() throws Exception
  {
    // Sends IMU_Thread's log lines to the console alongside the readings.
    ShadowLog.stream = System.out;
    String scene = System.getProperty("imu.scene");
    // Without imu.scene the bundled /sample.scene resource is read.
    BufferedReader reader = new BufferedReader(scene == null
      ? new InputStreamReader(getClass().getResourceAsStream("/sample.scene")) : new FileReader(scene));
    StandInImu device = null;
    for (String line; (line = reader.readLine()) != null; )
    {
      // Drops a # comment and surrounding spaces; a blank line leaves w[0] empty and matches
      // neither word.
      String text = line.replaceAll("#.*", "").trim();
      String[] w = text.split("\\s+");
      // The name is all text after the RSSI, split with a limit of 4 so it keeps its spaces; with
      // no name the device gets null.
      if (w[0].equals("device"))
        (device = new StandInImu(w[1], Short.parseShort(w[2]), w.length > 3 ? text.split("\\s+", 4)[3] : null)).comeInRange();
      else if (w[0].equals("packet"))
        device.packet(Integer.parseInt(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]),
          Float.parseFloat(w[4]), Float.parseFloat(w[5]));
    }
    reader.close();

    IMU_Thread imu = new IMU_Thread(RuntimeEnvironment.getApplication());
    String[] start = System.getProperty("imu.start", "0 0 0").trim().split("\\s+");
    imu.setStartPoint(Float.parseFloat(start[0]), Float.parseFloat(start[1]), Float.parseFloat(start[2]));
    System.out.println("Start point: " + imu.getStartPointX() + " " + imu.getStartPointY() + " " + imu.getStartPointZ());
    imu.setLogFile(System.getProperty("imu.log"));
    // One timeout, when given, serves both connecting and updating.
    Integer timeout = Integer.getInteger("imu.timeout");
    if (timeout != null)
    {
      imu.setConnectTimeout(timeout);
      imu.setUpdateTimeout(timeout);
    }
    imu.connect();

    int state = IMU_Thread.STATE_IDLE;
    // left marks that the state has changed at least once, so the idle state before connecting
    // does not end the loop.
    boolean left = false;
    IMU_Device last = null;
    long lastTime = System.currentTimeMillis();
    while (true)
    {
      // Discovery and pairing broadcasts are only delivered while the main looper is idled.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
      if (imu.getConnectionState() != state)
      {
        state = imu.getConnectionState();
        left = true;
        System.out.println("State: " + state);
      }
      IMU_Device d = imu.getDevice();
      // Only a new packet number is printed, and a copy is kept for the next comparison.
      if (d != null && (last == null || d.packetNumber != last.packetNumber))
      {
        System.out.println("Reading " + d.packetNumber + ": x=" + d.x + " y=" + d.y + " z=" + d.z + " angle=" + d.angle + " time=" + d.timeLabel);
        last = new IMU_Device(d);
        lastTime = System.currentTimeMillis();
      }
      if (left && state == IMU_Thread.STATE_IDLE)
      {
        System.out.println("Error: " + imu.getConnectionError());
        break;
      }
      // lastTime is reset by each new reading, so this ends the run 2 s after the last packet; the
      // wait below shows whether disconnect() returns the thread to idle.
      if (state == IMU_Thread.STATE_NORMAL && System.currentTimeMillis() - lastTime > 2000)
      {
        imu.disconnect();
        while (imu.getConnectionState() != IMU_Thread.STATE_IDLE)
          Thread.sleep(10);
        System.out.println("Disconnected: state " + imu.getConnectionState() + ", device " + imu.getDevice());
        break;
      }
    }

    imu.terminate();
    // Unbounded join: the run waits for the thread to end.
    imu.join();
    System.out.println("IMU thread stopped");
  }
}
