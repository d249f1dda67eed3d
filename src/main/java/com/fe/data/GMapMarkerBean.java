package com.fe.data;

/**
 * One marker of the weather map: the grid value at a latitude and longitude, with its grid column and row.
 */
public class GMapMarkerBean {

	private int data;

	private double lat;

	private double lng;

	private int latcol;

	private int lngrow;

	public GMapMarkerBean() {
	}

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public int getLatcol() {
		return latcol;
	}

	public void setLatcol(int latcol) {
		this.latcol = latcol;
	}

	public int getLngrow() {
		return lngrow;
	}

	public void setLngrow(int lngrow) {
		this.lngrow = lngrow;
	}

	/**
	 * Two markers are equal when they stand at the same latitude and longitude.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GMapMarkerBean)) {
			return false;
		}
		GMapMarkerBean other = (GMapMarkerBean) o;
		return lat == other.lat && lng == other.lng;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(lat) * 31 + Double.hashCode(lng);
	}
}
