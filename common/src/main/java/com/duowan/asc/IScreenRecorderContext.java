/*
 * Receives the controller's start, stop and exit in place of the natives, as ControllerTest's
 * RecorderContext shows.
 */
package com.duowan.asc;

public interface IScreenRecorderContext {
	int start(int bitRate, String path);

	int stop();

	void exit(int exitCode);
}
