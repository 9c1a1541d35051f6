/*
 * Stand-in for a remote Bluetooth device (a Robolectric shadow), backed by a StandInImu: an unbonded one asks
 * for pairing with the IMU's passkey and bonds once that passkey is set as its PIN and confirmed; its serial
 * socket is joined to the IMU.
 */
package com.obtebex.imu.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice
{
  @RealObject private BluetoothDevice mDevice;
  StandInImu imu;

  @Implementation
  @Override
  protected boolean createBond()
  {
    if (getBondState() != BluetoothDevice.BOND_NONE)
      return getBondState() == BluetoothDevice.BOND_BONDING; // true while a bond is under way
    setBondState(BluetoothDevice.BOND_BONDING);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
      .putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice).putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, imu.passkey));
    return true;
  }

  @Implementation
  @Override
  public boolean setPairingConfirmation(boolean confirm)
  {
    super.setPairingConfirmation(confirm);
    if (confirm && Arrays.equals(getPin(), Integer.toString(imu.passkey).getBytes()))
      setBondState(BluetoothDevice.BOND_BONDED);
    return true;
  }

  @Implementation
  @Override
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid)
  {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    ((StandInBluetoothSocket)Shadow.extract(socket)).imu = imu;
    return socket;
  }
}
