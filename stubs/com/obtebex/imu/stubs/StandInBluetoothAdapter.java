/*
 * Stand-in for the phone's Bluetooth adapter (a Robolectric shadow): discovery broadcasts each device put
 * in range by StandInImu, with its RSSI, between ACTION_DISCOVERY_STARTED and ACTION_DISCOVERY_FINISHED;
 * it fails to start while the adapter is off.
 */
package com.obtebex.imu.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter
{
  final List<BluetoothDevice> inRange = new CopyOnWriteArrayList<>();

  public StandInBluetoothAdapter()
  {
    setState(BluetoothAdapter.STATE_ON); // the phone's Bluetooth is on
  }

  @Implementation
  @Override
  protected boolean startDiscovery()
  {
    if (!isEnabled())
      return false;
    Context context = RuntimeEnvironment.getApplication();
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    for (BluetoothDevice device : inRange)
    {
      StandInImu imu = ((StandInBluetoothDevice)Shadow.extract(device)).imu;
      context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, imu.rssi));
    }
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    return true;
  }
}
