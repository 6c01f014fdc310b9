/*
 * Holds just two constants, with no fields or methods.
 */
package com.elnetro.iraki;

// How a remote track is played
enum StreamType {
	STREAM, DOWNLOAD
}
