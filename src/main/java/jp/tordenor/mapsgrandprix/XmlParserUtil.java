/*
 * Downloads a circuit's outline as XML from a web address built from the circuit id, parses it
 * into a list of map points, and answers questions about its start. All the work happens
 * synchronously in the constructor, which blocks until the stream ends or fails; the getters then
 * read the resulting list, whose first two points give the start position and heading.
 */
package jp.tordenor.mapsgrandprix;

import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class XmlParserUtil {
    /**
     * Earth's equatorial radius in metres, used to turn degree differences into distances.
     */
    final double RR = 6378137.0;

	int id;
	ArrayList<LatLng> shapes;
	public XmlParserUtil(int id){
		this.id = id;
		shapes = new ArrayList<LatLng>();
		InputStream in = null;
		try {
			// Holds the last latitude text until the next longitude tag pairs with it; a longitude
			// before any latitude makes parseDouble fail, which clears the list.
			String lat = "";
		    URL url = new URL(String.format("http://circuits.example/xml/circuit%d.xml",id));
		    XmlPullParser xmlPullParser = Xml.newPullParser();
		    URLConnection connection = url.openConnection();
	    	in = connection.getInputStream();
	    	xmlPullParser.setInput(in, "UTF-8");
	    	loop: while (true) {
		        int eventType = xmlPullParser.next();
		        switch (eventType){
		        case XmlPullParser.END_DOCUMENT:
		        	break loop;
		        case XmlPullParser.START_DOCUMENT:
		        	break;
		        case XmlPullParser.START_TAG:
		        	String nam = xmlPullParser.getName();
		        	if(nam.equals("latitude")){
		        		lat = xmlPullParser.nextText();
		        	} else if(nam.equals("longitude")){
		        		String lon = xmlPullParser.nextText();
		        		// Coordinates are stored as millionths of a degree, so 35681236 becomes
		        		// 35.681236.
		        		shapes.add(new LatLng(Double.parseDouble(lat)/1e6, Double.parseDouble(lon)/1e6));
		        	}
		        	break;
		        case XmlPullParser.END_TAG:
		        	break;
		        }
		    }
		} catch (FileNotFoundException e) {
			// This branch keeps whatever points were already added.
			Log.v("Exception",e.toString());
		} catch (Exception e) {
			Log.v("Exception",e.toString());        
			// A shape cut short is dropped whole, so callers take it as no shape data.
			shapes.clear();
		} finally {
			// The stream is closed whether the parse ends or fails.
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}

	}
	/**
	 * Returns the list itself, so callers share the parsed points rather than a copy.
	 */
	public ArrayList<LatLng> getCircuitShape(){
	    return shapes;
	}
	public LatLng getStartLatLng(){
	    // Null when the download or parse produced no points.
	    return (shapes.size()!=0)?shapes.get(0):null;  
	}
    /**
     * Heading from the first to the second point, in degrees clockwise from north; 0 with fewer
     * than two points.
     */
    public double getStartDirection(){
        return (shapes.size()>1)?calcDegree():0;  
    }
    private double calcDegree(){
        double radius,ll1,ll2,ll;
        // Radius of the circle of latitude through the start point, which shrinks east-west
        // distances away from the equator.
        radius = RR * Math.cos(shapes.get(0).latitude * Math.PI / 180.0);
        ll1 = Math.abs(shapes.get(1).longitude - shapes.get(0).longitude) * radius * Math.PI / 180.0;
        ll2 = Math.abs(shapes.get(1).latitude - shapes.get(0).latitude) * RR * Math.PI / 180.0;
        // A zero east-west distance gives 0 (two equal points too); a zero north-south one gives 90.
        ll = (ll1!=0)?Math.atan(ll1 / ll2) * 180.0 / Math.PI:0.0;
        
        double longdff = shapes.get(1).longitude - shapes.get(0).longitude;
        double latdff  = shapes.get(1).latitude  - shapes.get(0).latitude;
        
        // atan gives only 0 to 90 degrees, so the signs pick the quadrant: equal south-east steps
        // give 180-45=135, south-west 45+180=225, north-west 360-45=315; due south gives 180, and
        // due west (ll2 zero, atan 90) gives 270.
        if (longdff >= 0 && latdff < 0)
        {
        	ll = 180.0 - ll;
        }
        else if (longdff < 0 && latdff <= 0)
        {
        	ll = ll + 180.0;
        }
        else if (longdff < 0 && latdff > 0)
        {
        	ll = 360.0 - ll;
        }
        return ll;
    }
}
