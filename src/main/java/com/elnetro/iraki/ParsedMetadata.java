/*
 * Holds tag fields parsed for an owner record. Every string starts empty and entries starts as an
 * empty raw list.
 */
package com.elnetro.iraki;

import java.util.ArrayList;
import java.util.List;

final class ParsedMetadata {
	final ItemRecord owner;

	String artist;
	String title;
	String album;
	String genre;

	List entries;

	ParsedMetadata(ItemRecord owner) {
		this.owner = owner;

		this.artist = "";
		this.title = "";
		this.album = "";
		this.genre = "";

		this.entries = new ArrayList();
	}
}
