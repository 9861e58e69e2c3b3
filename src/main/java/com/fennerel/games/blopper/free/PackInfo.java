/*
 * Holds one listed pack's text fields and whether it is installed locally. The rating and the
 * counts are kept as strings.
 */
package com.fennerel.games.blopper.free;

/**
 * One level pack as the server lists it.
 */
class PackInfo {
	String pack_id;
	String pack_name;
	String about;
	String rating;
	String nr_ratings;
	String downloads;
	String maker;
	boolean isInstalled;

	public PackInfo(String pack_id, String pack_name, String about, String rating, String nr_ratings,
			String downloads, String maker, String maker_id, boolean isInstalled) {
		this.pack_id = pack_id;
		this.pack_name = pack_name;
		this.about = about;
		this.rating = rating;
		this.nr_ratings = nr_ratings;
		this.downloads = downloads;
		this.maker = maker;
		this.isInstalled = isInstalled;
	}
}
