/*
 * Maps frame format codes to constants.
 */
package com.selvalix.obsensor.types;

/**
 * @brief Video frame format enumeration
 */
public enum Format {
	/**
	 * UNKNOWN and ANY share code -1; since get scans in declaration order, get(-1) always returns
	 * UNKNOWN and never ANY.
	 */
	UNKNOWN(-1),
	ANY(-1),

	YUYV(0),
	YUY2(1),
	UYVY(2),
	NV12(3),
	NV21(4),
	MJPG(5),
	H264(6),
	H265(7),
	Y16(8),
	Y8(9),
	Y10(10),
	Y11(11),
	Y12(12),
	GRAY(13),
	HEVC(14),
	I420(15),
	ACCEL(16),
	GYRO(17),
	MAG(18),
	POINT(19),
	RGB_POINT(20),
	RLE(21),
	RGB(22),
	BGR(23),
	Y14(24),
	BGRA(25),
	COMPRESSED(26),
	RVL(27),
	Z16(28),
	VY12(29),
	BA81(30),
	RGBA(31),
	BYR2(32),
	RW16(33),
	Y12C4(34),
	LIDAR_POINT(35),
	LIDAR_SPHERE_POINT(36),
	LIDAR_SCAN(37),
	LIDAR_CALIBRATION(38),
	PCM(39),
	MAG_ENCODER(40);
	
	private final int mValue;

	Format(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	/**
	 * Returns UNKNOWN, not null, for a code with no constant, for example 41, so an unmatched code
	 * and -1 give the same result.
	 */
	public static Format get(int value) {
		for (int i = 0;i < Format.values().length ;i++) {
			if (Format.values()[i].value() == value) {
				return Format.values()[i];
			}
		}
		return UNKNOWN;

	}
}
