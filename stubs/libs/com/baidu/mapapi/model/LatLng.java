/*
 * Stand-in for the Baidu map SDK's LatLng, written for this project (the SDK is not served by any
 * registry). Just a latitude/longitude pair in degrees.
 */
package com.baidu.mapapi.model;

import java.io.Serializable;

public final class LatLng implements Serializable {

	private static final long serialVersionUID = 1L;

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
