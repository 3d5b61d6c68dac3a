// Stand-in for the app's helloapp server (NOT the real one): one person record, keyed by assetId.
package helloapp;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A person as the stand-in server keeps it. Fields are public so tests can read them. */
public class Person {
	public final String assetId;
	public String name, nick, province, city, county, lineNumber, wantFind, commentCounts;
	public String feature, videoUrl, imgeUrl;
	public boolean hidden;
	public int praise;
	public final Set<String> friends = new LinkedHashSet<>();
	public final List<Location> track = new ArrayList<>();
	/** Last uploaded location, null until the first sendnvi. */
	public Location last;
	public String password = "123456";

	public Person(String assetId) { this.assetId = assetId; }
}
