/*
 * Stand-in for the serial-port socket (a Robolectric shadow): connect() opens a link to the StandInImu, two
 * java.nio pipes whose ends are the socket's streams; close() closes them, so a blocked read ends.
 */
package com.obtebex.imu.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;

@Implements(BluetoothSocket.class)
public class StandInBluetoothSocket
{
  StandInImu imu;
  private volatile Pipe mFromImu;
  private volatile Pipe mToImu;

  @Implementation
  protected void connect() throws IOException
  {
    mFromImu = Pipe.open();
    mToImu = Pipe.open();
    imu.serve(mToImu.source(), mFromImu.sink());
  }

  @Implementation
  protected InputStream getInputStream()
  {
    return Channels.newInputStream(mFromImu.source());
  }

  @Implementation
  protected OutputStream getOutputStream()
  {
    return Channels.newOutputStream(mToImu.sink());
  }

  @Implementation
  protected void close() throws IOException
  {
    if (mFromImu == null)
      return;
    mFromImu.source().close();
    mFromImu.sink().close();
    mToImu.source().close();
    mToImu.sink().close();
  }
}
