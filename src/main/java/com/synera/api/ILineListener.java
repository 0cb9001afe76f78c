package com.synera.api;

/**
 * Receives touches on a line; each returns true when it consumed the event.
 */
public interface ILineListener {
	public boolean onLineClick(Line line, Line[] otherLines);
	public boolean onLineLongClick(Line line, Line[] otherLines);
	public boolean onLineDoubleClick(Line line, Line[] otherLines);
}
