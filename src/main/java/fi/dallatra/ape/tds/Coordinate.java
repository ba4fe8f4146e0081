/*
 * Holds a point as planar N and E values, made from latitude and longitude by projecting a sphere
 * of radius R onto its equatorial plane. The no-argument constructor leaves the point at the
 * origin.
 */
package fi.dallatra.ape.tds;

public class Coordinate 
{
	static final double R = 6371.0;
	public float E;
	public float N;
	
	public Coordinate() {
		E = 0;
		N = 0;
	}

	public Coordinate(float latitude, float longitude)
	{
		N = (float) (R*Math.cos(Math.toRadians(latitude))*Math.cos(Math.toRadians(longitude)));
		E = (float) (R*Math.cos(Math.toRadians(latitude))*Math.sin(Math.toRadians(longitude)));
	}
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("{N="+N+", E="+E+"}");
		return sb.toString();
	}
}
