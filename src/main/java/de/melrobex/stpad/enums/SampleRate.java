package de.melrobex.STPad.enums;

/**
 * Specifies the sample rate, the rate of the signature point capturing of the sigPad device. 
 *
 */
public enum SampleRate {

	/* Use {@link #HZ_125} instead */
	@Deprecated
	Hz125(125),

	/* Use {@link #HZ_250} instead */
	@Deprecated
	Hz250(250),

	/* Use {@link #HZ_280} instead */
	@Deprecated
	Hz280(280),

	/* Use {@link #HZ_500} instead */
	@Deprecated
	Hz500(500),

	/**
	 * Setting for 125Hz. Estimated range between two points: (if 125Hz is effective)
	 * <p> ~8.0 ms.
	 */
	HZ_125(125),

	/**
	 * Setting for 250Hz. Estimated range between two points: (if 250Hz is effective)
	 * <p> ~4.0 ms.
	 */
	HZ_250(250),

	/**
	 * Setting for 280Hz. Estimated range between two points: (if 280Hz is effective)
	 * <p> ~3.6 ms.
	 */
	HZ_280(280),

	/**
	 * Setting for 500Hz. Estimated range between two points: (if 500Hz is effective)
	 * <p> ~2.0 ms.
	 */
	HZ_500(500);

	/**
	 * Deprecated HzNNN and HZ_NNN constants share rates but are distinct, so == between them is
	 * false. Compare getSampleRate() values instead.
	 */
	private final int rate;

	private SampleRate(int rate) {
		this.rate = rate;
	}

	/**
	 * Returns the <code>int</code> value for this <code>Sample Rate</code>.
	 *
	 * @return the sample rate <code>int</code> value represented by this
	 *           <code>SampleRate</code> object.
	 * @deprecated Use {@link #getSampleRate()} instead.
	 */
	@Deprecated
	public final int value() {
		return this.rate;
	}

	/**
	 * Returns the <code>int</code> value for this <code>Sample Rate</code>.
	 *
	 * @return the sample rate <code>int</code> value represented by this
	 *           <code>SampleRate</code> object.
	 */
	public final int getSampleRate() {
		return this.rate;
	}

	/**
	 * Returns the estimated sample time in milliseconds relative to the this sample rate.
	 *
	 * @return the sample time in milliseconds relative to this
	 *           <code>SampleRate</code> object.
	 */
	public final float getSampleTime() {
		return SampleRate.getSampleTime(this.rate);
	}

	/**
	 * Returns the estimated sample time in milliseconds relative to the given sample rate.
	 *
	 * @param sampleRate the sample rate <code>int</code> value.
	 * @return the sample time in milliseconds
	 */
    public static float getSampleTime(int sampleRate) {
		// Float division, for example 125 gives 8.0 ms and 280 gives about 3.57 ms. A rate of 0
		// gives Infinity instead of throwing.
		return 1000f / sampleRate;
	}

}
