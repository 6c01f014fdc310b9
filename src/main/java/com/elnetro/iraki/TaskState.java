/*
 * Five plain constants; their declaration order fixes their ordinal values.
 */
package com.elnetro.iraki;

// State of a PlaylistStore or PlaylistExpander task
enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
