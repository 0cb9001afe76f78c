/*
 * Turns an array of map locations into a polyline that OpenGL can draw and that the map can attach
 * to as a marker. setLocation is the core step. It converts each location through
 * Map.mapLocationToTranslate, writes segment vertex pairs into a direct FloatBuffer, and tracks
 * two bounding boxes, one in lon/lat and one in translated coordinates. The other methods expose
 * those bounds, serialize the line to JSON, and hold styling fields. setWeight additionally clears
 * a static ordering flag on Map and asks for a render.
 */
package com.synera.api;

import android.graphics.PointF;
import android.graphics.RectF;

import com.synera.api.type.MapLocation;
import com.synera.api.type.RectD;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Line implements IMarker {
	private MapLocation[] locations;
	public String name;

	/**
	 * Number of xyz vertices in floatBuffer, which is 2 per segment.
	 */
	public int vertextCount;
	public FloatBuffer floatBuffer;
	
	/**
	 * RGBA in floats. The default is opaque black.
	 */
	public float[] color = {0,0,0,1};
	
	private String tag = "";
	
	protected int weight = 0;
	
	private int width;
	
	/**
	 * Lon/lat extent: left/right are min/max longitude, top/bottom are min/max latitude.
	 */
	private RectD bound;
	/**
	 * Extent of the translated points. top is the smallest y and bottom the largest.
	 */
	private RectF translateBound;
	
	private boolean drawBound;
	
	private ILineListener listener;
	private IRequestRender requestRender;
	
	public Line(){
		this("");
	}
	
	public Line(String name){
		this.name = name;
		bound = new RectD();
		translateBound = new RectF();
	}
	
	public Line(MapLocation[] lines){
		this("", lines);
		setLocation(lines);
	}
	
	public Line(String name, MapLocation[] lines){
		this(name);
		setLocation(lines);
	}
	
	public MapLocation[] getLocations(){
		return locations;
	}
	
	/**
	 * Needs at least two locations: with one, the vertex array has length 0 and the first write
	 * throws. For n points it allocates (n-1)*2*3 floats, one pair of vertices per segment.
	 * Example with 3 points: 12 floats laid out as p0, p1, p1, p2.
	 */
	public void setLocation(MapLocation[] lines){
		this.locations = lines;
		float[] vertices = new float[(lines.length  - 1) * 2 * 3];
		
		int index = 0;

		PointF firstPoint = Map.mapLocationToTranslate(lines[0]);
		translateBound.left = translateBound.right = firstPoint.x;
		translateBound.top = translateBound.bottom = firstPoint.y;
		
		bound.left = bound.right = lines[0].lon;
		bound.top = bound.bottom = lines[0].lat;
		
		for(int i = 0 ; i < lines.length ; i++){	
			PointF point = Map.mapLocationToTranslate(lines[i]);
			vertices[index] = -point.x;
			vertices[index + 1] = -point.y;
			vertices[index + 2] = 0f;
			index += 3;
			
			// inner points are written twice: as end of one segment and start of the next
			if(i != 0 && i != lines.length - 1){
				// Jumps to the start of segment i, which is 6*i floats in, to write the second
				// copy. Tracing i=1: the first copy lands at 3..5, the second copy at 6..8, and
				// i=2 then writes at 9..11.
				index = 3 * 2 * i;
				vertices[index] = -point.x;
				vertices[index + 1] = -point.y;
				vertices[index + 2] = 0.0f;
				index += 3;
			}
			
			if(lines[i].lon > bound.right)
				bound.right = lines[i].lon;
			if(lines[i].lon < bound.left)
				bound.left = lines[i].lon;
			if(lines[i].lat > bound.bottom)
				bound.bottom = lines[i].lat;
			if(lines[i].lat < bound.top)
				bound.top = lines[i].lat;
			
			if(point.x > translateBound.right)
				translateBound.right = point.x;
			if(point.x < translateBound.left)
				translateBound.left = point.x;
			if(point.y > translateBound.bottom)
				translateBound.bottom = point.y;
			if(point.y < translateBound.top)
				translateBound.top = point.y;
		}
		setLine(vertices);
	}
	
	@Override
	public MapLocation[] getBound(){
		// Corners in order left-top, right-top, right-bottom, left-bottom, each built as (lon,
		// lat).
		MapLocation[] ml = new MapLocation[4];
		
		ml[0] = new MapLocation(bound.left, bound.top);
		ml[1] = new MapLocation(bound.right, bound.top);
		ml[2] = new MapLocation(bound.right, bound.bottom);
		ml[3] = new MapLocation(bound.left, bound.bottom);
		
		return ml;
	}
	
	/**
	 * Repeats the first corner so that the 5 points close the rectangle into 4 segments, giving 8
	 * vertices.
	 */
	public Line getLineBound(){
		Line l = new Line();
		MapLocation[] ml = new MapLocation[5];
		
		ml[0] = new MapLocation(bound.left, bound.top);
		ml[1] = new MapLocation(bound.right, bound.top);
		ml[2] = new MapLocation(bound.right, bound.bottom);
		ml[3] = new MapLocation(bound.left, bound.bottom);
		ml[4] = new MapLocation(bound.left, bound.top);
		
		l.setLocation(ml);
		
		return l;
	}
	
	public RectF getTranslatedBound(){
		// Returns the live field, so changes made by a caller alter this line's bound.
		return translateBound;
	}
	
	public void setDrawBound(boolean b){
		this.drawBound = b;
	}
	
	public boolean isDrawBound(){
		return drawBound;
	}
	
	private void setLine(float[] lines){
		vertextCount = lines.length / 3;
		// Allocates 4 bytes per float in native order for GL. The position is reset to 0 so
		// readers start at the first vertex.
		floatBuffer = ByteBuffer.allocateDirect(lines.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		floatBuffer.put(lines).position(0);
	}

	@Override
	public String toString(){
		JSONObject jObj = new JSONObject();
		
		JSONArray jary = new JSONArray();
		for(MapLocation location : locations){
			try {
				jary.put(new JSONObject().put("lon", location.lon).put("lat",location.lat));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			
			jObj.put("locations", jary);
			jObj.put("width", width);
			jObj.put("weight", weight);
			jObj.put("tag", tag);
			jObj.put("red", color[0]);
			jObj.put("green", color[1]);
			jObj.put("blue", color[2]);
			jObj.put("alpha", color[3]);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jObj.toString();
	}
	
	/**
	 * Builds the same structure as toString but returns the object instead of its text.
	 */
	public JSONObject toJSONObject(){
		JSONObject jObj = new JSONObject();
		
		JSONArray jary = new JSONArray();
		for(MapLocation location : locations){
			try {
				jary.put(new JSONObject().put("lon", location.lon).put("lat",location.lat));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			
			jObj.put("locations", jary);
			jObj.put("width", width);
			jObj.put("weight", weight);
			jObj.put("tag", tag);
			jObj.put("red", color[0]);
			jObj.put("green", color[1]);
			jObj.put("blue", color[2]);
			jObj.put("alpha", color[3]);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jObj;
	}
	
	public boolean setColor(float[] color){
		// Rejects arrays that are not length 4 and returns false. An accepted array is kept by
		// reference, not copied.
		if(color.length != 4)
			return false;
		
		this.color = color;
		return true;
	}
	
	public float[] getColor(){
		return color;
	}
	
	public void setWidth(int width){
		this.width = width;
	}
	
	public int getWidth(){
		return width;
	}
	
	public String getTag(){
		return tag;
	}
	
	public void setTag(String tag){
		this.tag = tag;
	}
	
	public int getWeight(){
		return weight;
	}
	
	public void setWeight(int weight){
		// Clears the static Map flag shared by all lines before storing the weight, then asks for
		// a render only if a requester has been set.
		Map.VALID_LINE_WEIGHT_ORDER = false;
		this.weight = weight;
		if(requestRender != null)
			requestRender.requestRender("line set weight");
	}

	public ILineListener getListener() {
		return listener;
	}

	public void setListener(ILineListener listener) {
		this.listener = listener;
	}

	protected IRequestRender getRequestRender() {
		return requestRender;
	}

	protected void setRequestRender(IRequestRender requestRender) {
		this.requestRender = requestRender;
	}
	
}
