/*
 * Runs a background thread that finds a Bluetooth IMU by name or address prefix, pairs with it,
 * opens an RFCOMM serial socket and then keeps reading fixed-size packets, dead-reckoning a
 * position and heading from their increments. Other threads only post requests (connect,
 * disconnect, terminate, settings) under the object lock; the run loop takes the pending state
 * from mStateTmp, runs connect or update steps and publishes mState. A broadcast receiver
 * registered in run reports discovery progress and found devices through mDiscovering and
 * mIMUDevice, which the connect step waits on. Each connect or update step can run on a
 * short-lived worker thread that the loop polls against a timeout and aborts by closing the
 * socket. Every accepted packet is rotated by the current heading into the relative values,
 * optionally appended to a log file, and acknowledged with its packet number; getDevice adds the
 * start point to those values.
 */
package com.obtebex.imu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class IMU_Thread extends Thread
{
  public  static final String   TAG = "OBTEBEX_IMU";

  /**
   * UUID handed to createRfcommSocketToServiceRecord when the socket to the chosen device is
   * created.
   */
  private static final String   BLUETOOTH_SERIAL_UUID = "00001101-0000-1000-8000-00805F9B34FB";
  /**
   * isIMUDevice accepts a device whose name starts with any entry here, or whose address starts
   * with any entry of IMU_ADDRESS_PREFIXES; either match is enough.
   */
  public  static final String[] IMU_NAME_PREFIXES     = { "Amp'ed Up!" };
  public  static final String[] IMU_ADDRESS_PREFIXES  = { "00:80:E1:B2" };

  /*===============================================================
   * Connection states
   *===============================================================*/
  public static final int STATE_STOP                = -100; // Stopping thread
  public static final int STATE_IDLE                = 100;  // Idle state (no device connected)
  public static final int STATE_CONNECT             = 200;  // Trying to connect to device
  public static final int STATE_DISCONNECT          = 300;  // Disconnecting from device
  public static final int STATE_NORMAL              = 400;  // Normal update of devices

  public static int DEBUG_LEVEL = 2; /* 0 - off, 1 - errors, 2 - info, 3 - all information */

  private Context mContext = null; // Context
  /**
   * Copy of the run loop's local state, written only by the loop under the lock and read through
   * getConnectionState.
   */
  private int     mState   = STATE_IDLE;
  /**
   * Pending request from caller threads; 0 means none, which works because no STATE constant is 0.
   * The loop consumes it under the lock and resets it to 0, so a later request overwrites an
   * earlier one not yet consumed.
   */
  private int     mStateTmp = 0; // Next state (when we change state manually)

  private BluetoothSocket mIMUSocket = null;  // Current IMU socket

  /**
   * Heading is in radians and kept within about [-π, π] by integrate. All four are zeroed on
   * setStartPoint, at the start of each connection and on disconnect.
   */
  private float[] mIMUValues = { 0.0f, 0.0f, 0.0f, 0.0f }; // Relative x, y, z and angle

  private float mX0 = 0.0f;                               // Start x coordinate
  private float mY0 = 0.0f;                               // Start y coordinate
  private float mZ0 = 0.0f;                               // Start z coordinate
  /**
   * -1 means no packet yet, so the first packet number (0 to 65535) always counts as new.
   */
  private int   mPacketNumber = -1;                       // Number of last IMU packet
  /**
   * Whole seconds since the epoch when the last accepted packet arrived; -1 before any.
   */
  private long  mPacketTime = -1;                         // IMU packet timestamp
  /**
   * Holds the first error since it was last cleared; most failure paths set it only while it is
   * still null.
   */
  private String mError = null;                           // current IMU error description
  private String mLogFile = null;                         // IMU data log file (null if no logging)

  /*===============================================================
   * Timeouts (msecs)
   *===============================================================*/
  private int mConnectTimeout = 30000;
  /**
   * For both timeouts, a value of 0 or less makes the run loop call the step directly, without a
   * watchdog thread.
   */
  private int mUpdateTimeout = 30000;

  /**
   * Volatile because the receiver lowers it on ACTION_DISCOVERY_FINISHED while connectToIMU polls
   * it from another thread.
   */
  private volatile boolean mDiscovering = false;
  /**
   * Best candidate of the current discovery, with its signal strength in mIMURssi; also read by
   * the pairing-request handler to match the device being paired.
   */
  private BluetoothDevice mIMUDevice = null;
  private int mIMURssi = 0;

  public IMU_Thread(Context context)
  {
    // Assigned before start so the new thread sees it in run; the thread starts from the
    // constructor, so the object is already running when construction returns.
    mContext = context;
    super.start();
  }

  /*===============================================================
   * Safe thread termination
   *===============================================================*/
  public synchronized void terminate()
  {
    // Closing the socket first makes a read blocked in the update step fail, so the loop can come
    // round, see STATE_STOP, leave and unregister its receiver.
    disconnectFromIMU();
    mStateTmp = STATE_STOP;
  }

  /*===============================================================
   * Set start point
   *===============================================================*/
  public synchronized void setStartPoint(float x0, float y0, float z0)
  {
    mX0 = x0;
    mY0 = y0;
    mZ0 = z0;
    // Clearing the relative values makes getDevice report exactly the new start point until the
    // next packet is integrated.
    mIMUValues[3] = mIMUValues[2] = mIMUValues[1] = mIMUValues[0] = 0.0f;
  }

  /*===============================================================
   * Get X0
   *===============================================================*/
  public synchronized float getStartPointX()
  {
    return mX0;
  }

  /*===============================================================
   * Get Y0
   *===============================================================*/
  public synchronized float getStartPointY()
  {
    return mY0;
  }

  /*===============================================================
   * Get Z0
   *===============================================================*/
  public synchronized float getStartPointZ()
  {
    return mZ0;
  }

  /*===============================================================
   * Request to connect to target IMU device;
   *===============================================================*/
  public synchronized void connect()
  {
    // Any open socket is closed first; the loop sees STATE_CONNECT on its next pass and runs
    // discovery, pairing and the first-packet exchange. mError is cleared so this attempt reports
    // its own first error.
    disconnectFromIMU();

    if (DEBUG_LEVEL >= 2)
      Log.d(TAG, "Connecting to IMU!");
    mStateTmp = STATE_CONNECT;
    mError = null;
  }

  // Disconnect from IMU device
  public synchronized void disconnect()
  {
    // Only the socket is closed here; the loop, still in the normal state, finds no socket on its
    // next update, gets false and falls back to idle.
    disconnectFromIMU();
  }

  // Set file to log IMU measurements
  public synchronized void setLogFile(String logfile)
  {
    if (DEBUG_LEVEL >= 2)
      Log.d(TAG, "Set IMU log file: " + logfile);
    // Null or an empty string turns logging off; logMessage re-reads this value for each accepted
    // packet, so a change applies from the next one.
    mLogFile = logfile;
  }

  // Set IMU connection timeout in msecs
  public synchronized void setConnectTimeout(int timeout)
  {
    mConnectTimeout = timeout;
  }

  // Set IMU update timeout in msecs
  public synchronized void setUpdateTimeout(int timeout)
  {
    mUpdateTimeout = timeout;
  }

  // Get connection state
  public synchronized int getConnectionState()
  {
    return mState;
  }

  // Get IMU error
  public synchronized String getConnectionError()
  {
    // Returns a copy, or null when no error has been recorded since it was last cleared.
    return mError == null ? null : new String(mError);
  }

  /**
   * Returns null unless a socket is open and the loop is in the normal state; otherwise a fresh
   * snapshot with absolute coordinates, the heading as is and the last packet's time and number.
   * For example start (1, 2, 0) and relative (0.5, -0.25, 0) give x 1.5 and y 1.75.
   */
  public synchronized IMU_Device getDevice()
  {
    if (mIMUSocket == null || mState != STATE_NORMAL)
      return null;
    IMU_Device dev = new IMU_Device();
    dev.x = mX0 + mIMUValues[0];
    dev.y = mY0 + mIMUValues[1];
    dev.z = mZ0 + mIMUValues[2];
    dev.angle = mIMUValues[3];
    dev.timeLabel = mPacketTime;
    dev.packetNumber = mPacketNumber;
    return dev;
  }

  /*===============================================================
   * Convert byte[] to Hex
   *===============================================================*/
  private static String byteArrayToHex(byte[] array)
  {
    // Masking with 0xFF stops sign extension: unmasked, (byte)0xC8 is -56 and prints as FFFFFFC8.
    // For example {0x01, (byte)0xC8} gives "01C8".
    StringBuilder sb = new StringBuilder(array.length * 2);
    for (int i = 0; i < array.length; i++)
      sb.append(String.format("%02X", array[i] & 0xFF));
    return sb.toString();
  }

  /*===============================================================
   * Update current coordinates
   *===============================================================*/
  private synchronized void integrate(float dx, float dy, float dz, float da)
  {
    /* IMU value integration */
    mIMUValues[0] += (float) (-dx * Math.cos(mIMUValues[3]) + dy * Math.sin(mIMUValues[3])); /* move it to X */
    // Increments are rotated by the heading held before this packet's da is added, with dx negated
    // on x: at heading 0, dx 1 and dy 2 move x by -1 and y by +2; at heading π/2 the same
    // increments move x by +2 and y by +1.
    mIMUValues[1] += (float) (dx * Math.sin(mIMUValues[3]) + dy * Math.cos(mIMUValues[3])); /* Move it to Y */
    mIMUValues[2] += dz;
    mIMUValues[3] += da;

    // One wrap per call keeps the heading within [-π, π] while da stays below 2π in size; for
    // example 3.0 plus 0.5 gives 3.5, which becomes 3.5 - 2π ≈ -2.78.
    if (mIMUValues[3] > Math.PI)
      mIMUValues[3] -= 2.0f * Math.PI;

    if (mIMUValues[3] < -Math.PI)
      mIMUValues[3] += 2.0f * Math.PI;

    if (DEBUG_LEVEL >= 2)
      Log.d(TAG, String.format(Locale.ENGLISH, "IMU difference: [dx=%.4f, dy=%.4f, da=%.4f]", dx, dy, da));
    if (DEBUG_LEVEL >= 2)
      Log.d(TAG, String.format(Locale.ENGLISH, "IMU coordinates: (%.2f, %.2f, %.2f, %.2f)", mIMUValues[0], mIMUValues[1], mIMUValues[2], mIMUValues[3]));
  }

  /*===============================================================
   * Write result to log file
   *===============================================================*/
  private void logMessage()
  {
    // Only the file name is read under the lock; the file is opened and written outside it, so
    // file I/O does not hold the object lock.
    String logfile;
    synchronized (this)
    {
      logfile = mLogFile == null ? null : new String(mLogFile);
    }

    if (logfile == null || logfile.length() == 0) return;

    Calendar calendNow = Calendar.getInstance();
    calendNow.setTimeInMillis(System.currentTimeMillis());
    // One line per accepted packet: absolute x, y, z and the heading to three decimals, then local
    // date and time; MONTH gets +1 because Calendar months start at 0.
    String message = String.format(Locale.ENGLISH, "%.3f %.3f %.3f %.3f %04d-%02d-%02d %02d:%02d:%02d\n",
      mX0+mIMUValues[0], mY0+mIMUValues[1], mZ0+mIMUValues[2], mIMUValues[3],
      calendNow.get(Calendar.YEAR), calendNow.get(Calendar.MONTH)+1, calendNow.get(Calendar.DAY_OF_MONTH),
      calendNow.get(Calendar.HOUR_OF_DAY), calendNow.get(Calendar.MINUTE), calendNow.get(Calendar.SECOND));

    // The file is opened in append mode for each line and closed by try-with-resources; failures
    // are only logged, so they do not stop the device loop.
    try (FileWriter fw = new FileWriter(logfile, true))
    {
      fw.write(message);
    }
    catch (Throwable e)
    {
      if (DEBUG_LEVEL >= 1)
      {
        Log.e(TAG, Log.getStackTraceString(e));
        Log.e(TAG, "Unable to open/write output log file " + logfile);
      }
    }
  } 

  /**
   * Name prefixes are checked first, then address prefixes; any Throwable while reading them is
   * logged and counts as no match.
   */
  private boolean isIMUDevice(BluetoothDevice device)
  {
    try
    {
      String name = device.getName();
      if (name != null)
      {
        for (int i = 0; i < IMU_NAME_PREFIXES.length; ++i)
          if (name.startsWith(IMU_NAME_PREFIXES[i]))
            return true;
      }
      String address = device.getAddress();
      if (address != null)
      {
        for (int i = 0; i < IMU_ADDRESS_PREFIXES.length; ++i)
          if (address.startsWith(IMU_ADDRESS_PREFIXES[i]))
            return true;
      }
    }
    catch (Throwable e)
    {
      Log.e(TAG, Log.getStackTraceString(e));
    }
    return false;
  }

  /**
   * Keeps the strongest signal of this discovery: the first match is always taken because
   * mIMUDevice is null, then only a higher RSSI replaces it. For example -70, then -55, then -80
   * leaves the -55 device.
   */
  private synchronized void addIMUDevice(BluetoothDevice device, int rssi)
  {
    Log.d(TAG, String.format(Locale.ENGLISH, "Found IMU device: %s (rssi %d)", device.toString(), rssi));
    if (mIMUDevice == null || rssi > mIMURssi)
    {
      mIMUDevice = device;
      mIMURssi = rssi;
    } 
  }

  /*===============================================================
   * Connect to target IMU device
   *===============================================================*/
  private boolean connectToIMU()
  {
    // The one-second pause comes before every attempt, including the early return for an existing
    // socket. Then the steps run in order: discovery, optional pairing, socket creation, start
    // command, first packet and its acknowledgement; any failure returns false, setting mError if
    // it was empty.
    try { Thread.sleep(1000); } catch (Throwable e) {}

    if (mIMUSocket != null)
      return true; // connected already!

    UUID SERIAL_UUID = UUID.fromString(BLUETOOTH_SERIAL_UUID);

    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter == null)
      return false; // Bluetooth is not supported!

    // Wait while bluetooth discovery is still running
    while (bluetoothAdapter.isDiscovering())
      try { Thread.sleep(100); } catch (Throwable e) {}

    // Start bluetooth discovery
    mDiscovering = true;
    // The previous candidate is cleared so only devices reported during this discovery count; the
    // wait loop below polls mDiscovering every 100 ms until the receiver lowers it.
    mIMUDevice = null;
    mIMURssi = 0;
    if (!bluetoothAdapter.startDiscovery())
      mDiscovering = false; // not started, so it will never finish

    // Wait until discovering is finished
    while (mDiscovering == true)
      try { Thread.sleep(100); } catch (Throwable e) {}

    // Check IMU device
    if (mIMUDevice == null)
    {
      // Reached when discovery ended without any device passing isIMUDevice.
      String error = "IMU: unable to find IMU devices!";
      if (DEBUG_LEVEL >= 1) Log.e(TAG, error);
      synchronized (this)
      { if (mError == null) mError = error; }
      return false;
    }

    if (DEBUG_LEVEL >= 2)
      Log.d(TAG, String.format(Locale.ENGLISH, "Connecting IMU device: %s (rssi %d)", mIMUDevice.toString(), mIMURssi));

    // Check pairing state
    boolean pairing = mIMUDevice.createBond();
    // createBond returns true only when it starts a new bonding, so a device already paired skips
    // this wait. Failure needs a BONDING to NONE transition: NONE, BONDING, BONDING, NONE fails on
    // the last step, while NONE before bonding begins is tolerated. The pairing request is
    // answered by the receiver in run.
    if (pairing)
    {
      Log.d(TAG, "Pairing with IMU-device!");
      int bondState, lastBondState = BluetoothDevice.BOND_NONE;
      while ((bondState = mIMUDevice.getBondState()) != BluetoothDevice.BOND_BONDED)
      {
        // Bonding has ended without a bond: pairing was rejected or failed
        if (bondState == BluetoothDevice.BOND_NONE && lastBondState == BluetoothDevice.BOND_BONDING)
        {
          String error = "IMU: unable to pair with IMU device!";
          if (DEBUG_LEVEL >= 1) Log.e(TAG, error);
          synchronized (this)
          { if (mError == null) mError = error; }
          return false;
        }
        lastBondState = bondState;
        try { Thread.sleep(100); } catch (Throwable e) {}
      }
      Log.d(TAG, "IMU-device paired!");
    }

    // Create bluetooth socket
    Log.d(TAG, "Creating CONNECTION");
    mIMUSocket = null;
    // This only creates the socket; the link is opened by connect below, which blocks until it
    // succeeds or throws.
    try { mIMUSocket = mIMUDevice.createRfcommSocketToServiceRecord(SERIAL_UUID); }
    catch (IOException e)
    {
      String error = "IMU: unable to create bluetooth socket!";
      if (DEBUG_LEVEL >= 1)
      {
       Log.e(TAG, error);
       Log.e(TAG, Log.getStackTraceString(e));
      }
      synchronized (this)
      {
       if (mError == null) mError = error;
       mIMUSocket = null;
      }
      return false;
    }

    try
    {
      // Establish connection
      mIMUSocket.connect();

      InputStream inputStream = mIMUSocket.getInputStream();
      OutputStream outputStream = mIMUSocket.getOutputStream();

      if (DEBUG_LEVEL >= 2) Log.d(TAG, "IMU-device connected!");

      if (DEBUG_LEVEL >= 2) Log.d(TAG, "IMU-device: sending start command [0x14 0x00 0x14]");
      
      // Zeroing before the first packet restarts the position at the start point for each new
      // connection.
      synchronized (this)
      { mIMUValues[3] = mIMUValues[2] = mIMUValues[1] = mIMUValues[0] = 0.0f; }

      // Sends the three start bytes named in the log line; the device then answers with a 68-byte
      // first packet.
      outputStream.write(0x14);
      outputStream.write(0x00);
      outputStream.write(0x14);
      outputStream.flush();

      byte[] data = new byte[68];
      int count = 0;

      if (DEBUG_LEVEL >= 2) Log.d(TAG, "IMU-device: receiving 68-byte packet");

      // Read 68 bytes packet from IMU
      while (count < data.length)
      {
        // read can return fewer bytes than requested, so it is repeated until the whole packet is
        // in the buffer.
        int result = inputStream.read(data, count, data.length - count);
        count += result;
      }

      if (DEBUG_LEVEL >= 2) Log.d(TAG, byteArrayToHex(data));
      
      // Compute check sum
      int check_sum_correct = (data[data.length - 6] & 0xff) * 256 + (data[data.length - 5] & 0xff);
      // The checksum is the plain sum of bytes 0 to 61, compared with the big-endian 16-bit value
      // in bytes 62 and 63; the last four bytes of this first packet are not used. For example
      // bytes summing to 1000 match only if bytes 62 and 63 are 0x03 and 0xE8.
      int check_sum = 0;
      for (int i = 0; i < data.length - 6; i++)
        check_sum += (data[i]  & 0xff);

      if (DEBUG_LEVEL >= 2)
      {
        Log.d(TAG, String.format(Locale.ENGLISH, "Check sum: %d", check_sum));
        if (check_sum_correct == check_sum)
          Log.d(TAG, "Check sum correct!");
        else
          Log.d(TAG, "Check sum incorrect!");
      }

      // Get float values dx, dy, dz and da from data array
      float dx = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
      // dx, dy, dz and da are big-endian IEEE floats at offsets 4, 8, 12 and 16.
      float dy = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
      float dz = ByteBuffer.wrap(data, 12, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
      float da = ByteBuffer.wrap(data, 16, 4).order(ByteOrder.BIG_ENDIAN).getFloat();

      // Integrate data if this is a new IMU packet with a correct check sum
      int packetNumber = (data[1] & 0xff) * 256 + (data[2] & 0xff);
      // Bytes 1 and 2 form the packet number. A repeated number or a bad checksum skips
      // integration and logging, but the packet is still acknowledged below.
      if (packetNumber != mPacketNumber && check_sum_correct == check_sum)
      {
        mPacketTime = System.currentTimeMillis() / 1000;
        mPacketNumber = packetNumber;

        // Integrate data!
        integrate(dx, dy, dz, da);

        // Log IMU state
        logMessage();
      }

      // Needed to acknowledge that IMU is ready to send next package
      int b1 = (data[1] + 256) % 256;
      // (data[1] + 256) % 256 is the unsigned byte value, like data[1] & 0xff. The reply is 0x01,
      // the two packet-number bytes, then b1 + b2 + 1 as a big-endian 16-bit value: packet 0x0102
      // gives 01 01 02 00 04, and b1 200, b2 100 give 301, so 01 C8 64 01 2D.
      int b2 = (data[2] + 256) % 256;
      byte[] array = new byte[5];
      array[0] = 0x01;
      array[1] = (byte)b1;
      array[2] = (byte)b2;
      array[3] = (byte)((b1 + b2 + 1) / 256);
      array[4] = (byte)((b1 + b2 + 1) % 256);
      
      if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Sending acknowledgement: %s", byteArrayToHex(array)));
      
      outputStream.write(array);
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
    }
    catch (Throwable e)
    {
      String error = "IMU: connection error!";
      if (DEBUG_LEVEL >= 1)
      {
       Log.e(TAG, error);
       Log.e(TAG, Log.getStackTraceString(e));
      }
      synchronized (this)
      {
       if (mError == null) mError = error;
       // Closing also resets packet number, time and relative values, so getDevice returns null
       // from here on.
       disconnectFromIMU();
      }
      return false;
    }

    // Connection is established - IMU device will work
    mError = null;
    // Cleared on success so getConnectionError reports null while the link works.
    return true;
  }

  /*===============================================================
   * Update coordinates of IMU device
   *===============================================================*/
  private boolean updateIMU()
  {
    // With no socket, as after disconnect or a watchdog timeout, the update fails at once and the
    // loop falls back to idle.
    if (mIMUSocket == null)
      return false;

    try
    {
      // Get socket streams
      InputStream inputStream = mIMUSocket.getInputStream();
      OutputStream outputStream = mIMUSocket.getOutputStream();

      // Steady-state packets are 64 bytes with the same layout as the first one: floats at offsets
      // 4 to 16, packet number in bytes 1 and 2, checksum of bytes 0 to 61 in bytes 62 and 63.
      byte[] data = new byte[64];
      int count = 0;
      
      if (DEBUG_LEVEL >= 2) Log.d(TAG, "IMU-device: receiving 64-byte packet");

      // Read 64 bytes packet from IMU
      while (count < data.length)
      {
        int result = inputStream.read(data, count, data.length - count);
        count += result;
      }

      if (DEBUG_LEVEL >= 2) Log.d(TAG, byteArrayToHex(data));
      
      // Compute check sum
      int check_sum_correct = (data[62] & 0xff) * 256 + (data[63] & 0xff);
      int check_sum = 0;
      for (int i = 0; i < 62; i++)
        check_sum += (data[i]  & 0xff);

      if (DEBUG_LEVEL >= 2)
      {
        Log.d(TAG, String.format(Locale.ENGLISH, "Check sum: %d", check_sum));
        if (check_sum_correct == check_sum)
          Log.d(TAG, "Check sum correct!");
        else
          Log.d(TAG, "Check sum incorrect!");
      }

      // Get float values dx, dy, dz and da from data array
      float dx = ByteBuffer.wrap(data, 4, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
      float dy = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
      float dz = ByteBuffer.wrap(data, 12, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
      float da = ByteBuffer.wrap(data, 16, 4).order(ByteOrder.BIG_ENDIAN).getFloat();

      // Integrate data if this is a new IMU packet with a correct check sum
      int packetNumber = (data[1] & 0xff) * 256 + (data[2] & 0xff);
      // Same new-packet and checksum rule as in connectToIMU; the acknowledgement after it is
      // built the same way.
      if (packetNumber != mPacketNumber && check_sum_correct == check_sum)
      {
        mPacketTime = System.currentTimeMillis() / 1000;
        mPacketNumber = packetNumber;

        // Integrate data!
        integrate(dx, dy, dz, da);

        // Log IMU state
        logMessage();
      }

      // Needed to acknowledge that IMU is ready to send next package
      int b1 = (data[1] + 256) % 256;
      int b2 = (data[2] + 256) % 256;
      byte[] array = new byte[5];
      array[0] = 0x01;
      array[1] = (byte)b1;
      array[2] = (byte)b2;
      array[3] = (byte)((b1 + b2 + 1) / 256);
      array[4] = (byte)((b1 + b2 + 1) % 256);
      
      if (DEBUG_LEVEL >= 2) Log.d(TAG, String.format(Locale.ENGLISH, "Sending acknowledgement: %s", byteArrayToHex(array)));
      outputStream.write(array);
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();
      outputStream.flush();    
    }
    catch (Throwable e)
    {
      String error = "IMU: communication error!";
      if (DEBUG_LEVEL >= 1)
      {
       Log.e(TAG, error);
       Log.e(TAG, Log.getStackTraceString(e));
      }

      // Unlike the connect path, this failure leaves mError untouched; the socket is closed and
      // the loop goes idle.
      disconnectFromIMU();
      return false;
    }

    // Connection is established - IMU device will work
    mError = null;
    return true;
  }

  /*===============================================================
   * Disconnect from current IMU device
   *===============================================================*/
  private synchronized void disconnectFromIMU()
  {
    // Close connection
    try
    {
      // Can be called with no socket and repeatedly: close errors are only logged and the fields
      // below are reset either way.
      if (mIMUSocket != null)
      {
        if (DEBUG_LEVEL >= 2)
          Log.d(TAG, "Disconnecting from IMU!");
        mIMUSocket.close();
      }
    }
    catch (Throwable e)
    {
      if (DEBUG_LEVEL >= 1)
        Log.e(TAG, Log.getStackTraceString(e));
    }

    mIMUSocket = null;
    // Resetting to -1 makes the first packet of the next connection count as new even if its
    // number equals the last one seen.
    mIMUValues[3] = mIMUValues[2] = mIMUValues[1] = mIMUValues[0] = 0.0f;
    mPacketNumber = -1;
    mPacketTime = -1;
  }

  /*===============================================================
   * Connect with timeout
   *===============================================================*/
  private boolean mConnectResult = false;

  /**
   * Runs the blocking connect on a worker thread and polls it every 100 ms. Past the timeout it
   * closes the socket, which makes a blocked socket connect or read throw so the worker ends with
   * false; the check repeats on each pass, but mError keeps the first error. The worker's result
   * is read only after join, which makes its write visible here.
   */
  private boolean connectToIMU(int timeout)
  {
    Thread t = new Thread(new Runnable()
    { @Override public void run() { mConnectResult = connectToIMU(); } });
    t.start();

    long startTime = System.currentTimeMillis();
    while (t.isAlive())
    {
      if (DEBUG_LEVEL >= 3)
        Log.d(TAG, "Waiting connect thread...");

      long timeNow = System.currentTimeMillis();
      if (Math.abs(timeNow - startTime) > timeout)
      {
        // Connection timed out!
        String error = "IMU: connection timeout!";
        if (DEBUG_LEVEL >= 1) Log.e(TAG, error);

        disconnectFromIMU();

        synchronized (this)
        { if (mError == null) mError = error; }
      }

      try { Thread.sleep(100); } catch (Throwable e) {}
    }

    try { t.join(); } catch (Throwable e)
    { if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e)); }

    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Connect result: "+mConnectResult);
    return mConnectResult;
  }

  /*===============================================================
   * Update with timeout
   *===============================================================*/
  private boolean mUpdateResult = false;

  /**
   * Same watchdog as the connect variant, around one update step; on timeout the socket is closed,
   * the blocked read fails and the loop drops to idle.
   */
  private boolean updateIMU(int timeout)
  {
    Thread t = new Thread(new Runnable()
    { @Override public void run() { mUpdateResult = updateIMU(); } });
    t.start();

    long startTime = System.currentTimeMillis();
    while (t.isAlive())
    {
      if (DEBUG_LEVEL >= 3)
        Log.d(TAG, "Waiting update thread...");

      long timeNow = System.currentTimeMillis();
      if (Math.abs(timeNow - startTime) > timeout)
      {
        // Connection timed out!
        String error = "IMU: update timeout!";
        if (DEBUG_LEVEL >= 1) Log.e(TAG, error);

        disconnectFromIMU();

        synchronized (this)
        { if (mError == null) mError = error; }
      }

      try { Thread.sleep(100); } catch (Throwable e) {}
    }

    try { t.join(); } catch (Throwable e)
    { if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e)); }

    if (DEBUG_LEVEL >= 2) Log.d(TAG, "Update result: "+mUpdateResult);
    return mUpdateResult;
  }

  /*===============================================================
   * Main class method
   *===============================================================*/
  @Override
  public void run()
  {
    Looper.prepare();

    // The loop's own state; other threads reach it only through mStateTmp.
    int state = STATE_IDLE;
    boolean result = false;

    // Discovery flags and found devices from this receiver feed the wait and candidate choice in
    // connectToIMU.
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
      @Override public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        { Log.d(TAG, "Discovery started"); mDiscovering = true; }
        else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        { Log.d(TAG, "Discovery finished"); mDiscovering = false; }
        else if (action.equals(BluetoothDevice.ACTION_FOUND))
        {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          // RSSI is 0 when the extra is missing.
          int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short)0);
          Log.d(TAG, "Found bluetooth device " + device.getName() + " :: " + device.getAddress() + " :: " + rssi);
          if (isIMUDevice(device))
            addIMUDevice(device, rssi);
        }
        else if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST"))
        {
          try
          {
             // Requests are answered only for the device chosen in the current discovery, matched
             // by address; others return untouched.
             BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
             BluetoothDevice target;
             synchronized (IMU_Thread.this)
             { target = mIMUDevice; }
             if (device == null || target == null || !target.getAddress().equals(device.getAddress()))
               return;
             Log.d(TAG, "Pairing device: " + device.toString());
             int pin = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", 0);
             Log.d(TAG, "PIN received");
             Log.d(TAG, "Bonded " + device.getName());
             // The pairing key, 0 if absent, is sent as its decimal digits, so 1234 becomes the
             // four bytes of "1234"; the pairing is then confirmed.
             byte[] pinBytes = Integer.toString(pin).getBytes();
             device.setPin(pinBytes);
             device.setPairingConfirmation(true);
          }
          catch (Throwable e)
          {
             Log.e(TAG, Log.getStackTraceString(e));
          }
        }
      }
    };

    // One receiver is registered once per action and removed by the single unregisterReceiver
    // after the loop ends.
    mContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    mContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    mContext.registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    mContext.registerReceiver(receiver, new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST"));

    while (true)
    {
      synchronized (this)
      {
       // The request is taken under the lock, so it cannot be lost between read and reset; STOP
       // leaves the loop before mState is updated.
       if (mStateTmp != 0)
       {
         if (mStateTmp == STATE_STOP) break;
         state = mStateTmp;
         mStateTmp = 0;
       }
       mState = state;
      }

      // Idle waits 1000 ms between passes, other states 100 ms.
      int sleepTimeout = 100; // Default sleep timeout (msecs)

      if (DEBUG_LEVEL >= 3)
        Log.d(TAG, "State = " + state + ", error=" + mError);

      switch (state)
      {
        case STATE_IDLE:
          sleepTimeout = 1000;
          break;

        case STATE_CONNECT:
          // A failed connect goes idle and stays there until connect is called again.
          result = mConnectTimeout > 0 ? connectToIMU(mConnectTimeout) : connectToIMU();
          state = result ? STATE_NORMAL : STATE_IDLE; 
          break;

        case STATE_NORMAL:
          // Each successful update keeps the normal state; a failure, a timeout or a closed socket
          // drops to idle.
          result = mUpdateTimeout > 0 ? updateIMU(mUpdateTimeout) : updateIMU(); 
          state = result ? STATE_NORMAL : STATE_IDLE; /* try to reconnect */
          break;

        case STATE_DISCONNECT:
          disconnectFromIMU();
          state = STATE_IDLE;
          break;
      }

      try { Thread.sleep(sleepTimeout); } catch (Throwable e)
      { if (DEBUG_LEVEL >= 1) Log.e(TAG, Log.getStackTraceString(e)); }
    }

    // Reached only after terminate sets STATE_STOP.
    mContext.unregisterReceiver(receiver);
  }
}
