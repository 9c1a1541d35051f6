/*
 * Holds one sample's x, y, z, angle, time label and packet number in public mutable fields.
 */
package com.obtebex.imu;

public class IMU_Device {
	public float x    = 0;
	public float y    = 0;
	public float z    = 0;
	public float angle= 0;
	public long timeLabel= 0;
	public int packetNumber= 0;

	public IMU_Device() {}

	/**
	 * Copies each primitive field, so later changes to src leave this copy unchanged; a null src
	 * throws.
	 */
	public IMU_Device(IMU_Device src) {
		x = src.x;
		y = src.y;
		z = src.z;
		angle = src.angle;
		timeLabel = src.timeLabel;
		packetNumber = src.packetNumber;
	}
};
