/*
 * Holds one list row's image drawable plus grand prix and circuit strings, exposed through plain
 * getters and setters with no checks.
 */
package jp.tordenor.mapsgrandprix;

import android.graphics.drawable.Drawable;

public class ListItem {
	
	Drawable imgRes;
	String grandPrix;
	String circuit;
	
	public Drawable getImgRes() {
		return imgRes;
	}
	public void setImg(Drawable img) {
		imgRes = img;
	}
	public String getGrandPrix() {
		return grandPrix;
	}
	public void setGrandPrix(String grandPrix) {
		this.grandPrix = grandPrix;
	}
	public String getCircuit() {
		return circuit;
	}
	public void setCircuit(String circuit) {
		this.circuit = circuit;
	}

}
