/*
 * Stand-in for the native capture library behind com.duowan.asc.ScreenRecorder's five natives:
 * a Robolectric shadow, since no device and no library can be had here. Initialising succeeds,
 * start and stop answer 0, and the memory file and unloading are taken and dropped.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

@Implements(className = "com.duowan.asc.ScreenRecorder")
public class ShadowScreenRecorder {
	@Implementation
	protected static boolean init() {
		return true;
	}

	@Implementation
	protected static void setMemory(FileDescriptor memoryFile, int memorySize, int protectionFlags) {
	}

	@Implementation
	protected static int start(int bitRate, String path) {
		return 0;
	}

	@Implementation
	protected static int stop() {
		return 0;
	}

	@Implementation
	protected static void uninit() {
	}
}
