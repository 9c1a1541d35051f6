/*
 * Stand-in for a device in Bluetooth range, an IMU when its name or address says so (no real radio or IMU
 * can be had here). It has an address, a name, an RSSI, a random 6-digit passkey for pairing and the
 * packets it sends in order: the first as 68 bytes in answer to the start command 0x14 0x00 0x14, each
 * next one as 64 bytes in answer to the correct acknowledgement of the one before; then it stays silent.
 */
package com.obtebex.imu.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class StandInImu
{
  final String address;
  final String name;
  final short  rssi;
  final int    passkey = 100000 + new Random().nextInt(900000);

  private final List<byte[]> mPackets = new ArrayList<>(); // 68 bytes each, as sent

  public StandInImu(String address, short rssi, String name)
  {
    this.address = address;
    this.rssi = rssi;
    this.name = name;
  }

  /*===============================================================
   * Add a packet: number at bytes 1-2, floats at 4, 8, 12, 16, sum of bytes 0-61 at 62-63
   *===============================================================*/
  public StandInImu packet(int number, float dx, float dy, float dz, float da)
  {
    ByteBuffer data = ByteBuffer.allocate(68).putShort(1, (short)number)
      .putFloat(4, dx).putFloat(8, dy).putFloat(12, dz).putFloat(16, da);
    int sum = 0;
    for (int i = 0; i < 62; i++)
      sum += data.get(i) & 0xff;
    mPackets.add(data.putShort(62, (short)sum).array());
    return this;
  }

  /*===============================================================
   * Put the device in range of the phone's Bluetooth adapter
   *===============================================================*/
  public BluetoothDevice comeInRange()
  {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    StandInBluetoothDevice shadow = Shadow.extract(device);
    shadow.setName(name);
    shadow.imu = this;
    ((StandInBluetoothAdapter)Shadow.extract(adapter)).inRange.add(device);
    return device;
  }

  /*===============================================================
   * Answer the phone on a new link until it is closed
   *===============================================================*/
  void serve(Pipe.SourceChannel fromPhone, Pipe.SinkChannel toPhone)
  {
    new Thread(() ->
    {
      try
      {
        InputStream in = Channels.newInputStream(fromPhone);
        if (!Arrays.equals(in.readNBytes(3), new byte[] { 0x14, 0x00, 0x14 }))
          return;
        for (int i = 0; i < mPackets.size(); i++)
        {
          byte[] data = mPackets.get(i);
          if (i > 0)
          {
            byte[] last = mPackets.get(i - 1);
            int b1 = last[1] & 0xff, b2 = last[2] & 0xff;
            byte[] ack = { 0x01, last[1], last[2], (byte)((b1 + b2 + 1) / 256), (byte)((b1 + b2 + 1) % 256) };
            if (!Arrays.equals(in.readNBytes(5), ack))
              return;
          }
          toPhone.write(ByteBuffer.wrap(data, 0, i == 0 ? 68 : 64));
        }
      }
      catch (IOException e) {} // the link was closed
    }).start();
  }
}
