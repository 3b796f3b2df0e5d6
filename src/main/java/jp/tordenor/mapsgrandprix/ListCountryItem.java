package jp.tordenor.mapsgrandprix;

import android.graphics.drawable.Drawable;

/**
 * Holder for one country spinner row: the country id, its name and its flag.
 */
public class ListCountryItem {

	int id;
	String name;
	Drawable imgDrawable;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Drawable getImgDrawable() {
		return imgDrawable;
	}
	public void setImgDrawable(Drawable imgDrawable) {
		this.imgDrawable = imgDrawable;
	}

}
