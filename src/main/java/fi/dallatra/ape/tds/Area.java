package fi.dallatra.ape.tds;

import java.util.ArrayList;

/**
 * Closed polygon of projected points with a bounding box; point-in-area is decided by counting
 * border crossings of a segment from the point to NORTH_POLE.
 */
public class Area
{
	class Suora {
		public double k;
		public double a;
		public double min, max;
	}

	private final Coordinate NORTH_POLE = new Coordinate(90.0f, 27.0f);
	
	public String name;
	private ArrayList<Coordinate> areaPoints;
	private ArrayList<Suora> suorat;	
	private Coordinate bboxMin;
	private Coordinate bboxMax;
	private int alueId;
	
	/**
	 * Builds one Suora per edge, including the closing edge from the last point back to the first.
	 * Needs at least one point; an empty list throws on the closing edge.
	 */
	public void setPoints(ArrayList<Coordinate> areaPoints)
	{
		this.areaPoints = areaPoints;
		this.suorat = new ArrayList<Suora>();

		int i = 0;
		while (i < areaPoints.size()-1) {
			// The pre-increment pairs point i with point i+1 and advances the loop, so n points
			// give n-1 edges here plus the closing one.
			suorat.add(getSuora(areaPoints.get(i), areaPoints.get(++i)));
		}
		suorat.add(getSuora(areaPoints.get(areaPoints.size()-1), areaPoints.get(0)));
	}
	
	public Area(ArrayList<Coordinate> points, int alueId, String alueNimi)
	{
		this.setPoints(points);
		bboxMin = new Coordinate();
		bboxMax = new Coordinate();
		// Starting at the infinities lets the first point set both corners; with no points the box
		// stays inverted and IsInRectangle is always false.
		bboxMin.E = Float.POSITIVE_INFINITY;
		bboxMin.N = Float.POSITIVE_INFINITY;
		bboxMax.E = Float.NEGATIVE_INFINITY;
		bboxMax.N = Float.NEGATIVE_INFINITY;
		for (int j=0;j<points.size();j++) {
			bboxMin.N = Math.min(bboxMin.N, points.get(j).N);
			bboxMin.E = Math.min(bboxMin.E, points.get(j).E);
			bboxMax.N = Math.max(bboxMax.N, points.get(j).N);
			bboxMax.E = Math.max(bboxMax.E, points.get(j).E);
		}
		this.alueId = alueId;
		this.name = alueNimi;
	}

	public boolean IsInArea(Coordinate c)
	{
		// Must be inside rectangle specified by "bbox"
		if (!IsInRectangle(c.N, c.E)) {
			return false;
		}
		
		// If point c is inside the area, the segment from c to a point outside
		// the area crosses the border segments an odd number of times.
		// Here we choose the "reference point" north pole.
		// Two line segments intersect, if:
		// 1)	Their line equations have a single intersection point.
		//		(If the segments are on the same line, or both are horizontal,
		//		there are two endpoints in common, making the number of intersections 
		//		either 1 (if another segment in the loop has different endpoints), or infinite.)
		// 2)	The intersection occurs within both segments' minE-maxE range,
		//		(ignoring vertical or horizontal segments, edge cases that should not
		//		be specified as area borders.)
		Suora ePole = getSuora(c, NORTH_POLE);
		int s = 0;
		for (int i=0; i<suorat.size(); i++) {
			Suora wr = suorat.get(i);
			// E where the two lines meet, from k1*E + a1 = k2*E + a2. Equal slopes divide by zero
			// and give infinity or NaN, which fails the range checks and counts as no crossing.
			double Xrw = (wr.a-ePole.a)/(ePole.k-wr.k);
			if (Xrw >= wr.min && Xrw <= wr.max && Xrw >= ePole.min && Xrw <= ePole.max) {
				s++;
			}
		}
		// An even number of intersections (0, 2, 4, 6...) means the point c is NOT inside,
		// regardless of the winding direction of the border.
		
		if (s % 2 == 1) {
			return true;
		} 
		return false;
	}

	/**
	 * Line through two points as N = k*E + a, with min and max the E range of the segment. Equal E
	 * values give an infinite or NaN slope.
	 */
	private Suora getSuora(Coordinate wp1, Coordinate wp2)
	{
		Suora suora = new Suora();
		if (wp1.E > wp2.E) {
			// We want from left (smaller E) to right (larger E)
			// for correct equations, comparison of min and max E, and
			// handling of vertical or horizontal segments.
			suora.k = (wp1.N - wp2.N) / (wp1.E - wp2.E);
			// a = N1 - k*E1, so the line passes through wp1; e.g. k=2, E1=1, N1=5 gives a=3.
			suora.a = (suora.k*wp1.E - wp1.N) * -1;
			suora.min = wp2.E;
			suora.max = wp1.E;
		} else {
			suora.k = (wp2.N - wp1.N) / (wp2.E - wp1.E);
			suora.a = (suora.k*wp1.E - wp1.N) * -1;
			suora.min = wp1.E;
			suora.max = wp2.E;
		}
		return suora;
	}
	
	private boolean IsInRectangle(double N, double E)
	{
		// Half-open box: points on the max N or max E edge count as outside.
		return bboxMin.N <= N && N < bboxMax.N && bboxMin.E <= E && E < bboxMax.E;
	}
	
	public boolean IsInRectangle(Coordinate c)
	{
		return IsInRectangle(c.N,c.E);
	}
	public int getId() {
		return this.alueId;
	}
	public String getName() {
		return this.name;
	}
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(name + " " + alueId);
		for (int i=0;i<areaPoints.size(); i++)
		{
			sb.append(areaPoints.get(i).toString());
		}
		return sb.toString();
	}
}
