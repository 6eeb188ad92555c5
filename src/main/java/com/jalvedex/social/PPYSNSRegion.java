/*
 * Social network regions, each carrying a readable name string.
 */
package com.jalvedex.social;

public enum PPYSNSRegion {
	CHINA("China"),
	GLOBAL("Global");

	public final String region;

	PPYSNSRegion(String region) {
		this.region = region;
	}
}
