// Stand-in for the app's helloapp server (NOT the real one): one location fix (also the ipsearch answer).
package helloapp;

/** A location bean; field names are the app's own spellings ("longtitude"). */
public class Location {
	public final String assetId, latitude, longtitude, time;

	public Location(String assetId, String latitude, String longtitude, String time) {
		this.assetId = assetId;
		this.latitude = latitude;
		this.longtitude = longtitude;
		this.time = time;
	}
}
