/*
 * Callbacks for entering a station, given as a Poi, and for leaving one.
 */
package fi.dallatra.ape.tds;

public interface ITdsHandler
{
	public abstract void tds_handleEnterStation(Poi poi);
	public abstract void tds_handleLeaveStation();
}
