package fi.dallatra.ape.tds;

/**
 * Taxi stand: a point with a radius in metres.
 */
public class Poi
{
	public int id;
	public String name;
	private float latitude;
	private float longitude;
	/**
	 * radius is in metres, while rangeTo gives km. Convert before comparing.
	 */
	public float radius;
	/** Range in km from the last runPoiTest hit */
	public float resultRange;

	public Poi(int id, String name, float latitude, float longitude, float radius)
	{
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	/**
	 * Great-circle (haversine) distance in km. Latitude and longitude are taken back from the
	 * projected Coordinate; the hemisphere is lost there, so northern latitudes are assumed.
	 */
	public float rangeTo(Coordinate c)
	{
		// hypot(N, E) / R is cos(lat) here. min keeps a rounding result above 1 from making acos
		// return NaN.
		double lat = Math.acos(Math.min(1.0, Math.hypot(c.N, c.E) / Coordinate.R));
		double lon = Math.atan2(c.E, c.N);
		double lat0 = Math.toRadians(latitude);
		double dLat = lat - lat0;
		double dLon = lon - Math.toRadians(longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat0) * Math.cos(lat) * Math.pow(Math.sin(dLon / 2), 2);
		// min(1.0) again keeps rounding from making asin return NaN.
		return (float) (2 * Coordinate.R * Math.asin(Math.min(1.0, Math.sqrt(h))));
	}

	public Poi setRangeTo(float range)
	{
		this.resultRange = range;
		return this;
	}

	public String toString()
	{
		return name + " " + id;
	}
}
