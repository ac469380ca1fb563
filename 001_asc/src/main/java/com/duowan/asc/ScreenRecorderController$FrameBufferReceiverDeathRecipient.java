package com.duowan.asc;

import android.os.IBinder;
import android.util.Log;

class ScreenRecorderController$FrameBufferReceiverDeathRecipient implements IBinder.DeathRecipient {
	private ScreenRecorderController controller;

	ScreenRecorderController$FrameBufferReceiverDeathRecipient(ScreenRecorderController controller) {
		this.controller = controller;
	}

	@Override
	public void binderDied() {
		Log.e("Video Recorder - Screen Recorder Controller", "Frame Buffer Receiver (uid: " + controller.ownerUid + ", pid: " + controller.ownerPid + ") is dead");
		synchronized(controller.lock) {
			if(controller.state == ScreenRecorderController.STATE_STARTED) {
				if(controller.context != null)
					controller.context.stop();
				else
					ScreenRecorder.stop();
			}
			controller.state = ScreenRecorderController.IDLE;
			controller.ownerPid = -1;
			controller.ownerUid = -1;
			controller.prepareTime = 0;
			controller.frameBufferReceiver = null;
		}
	}
}
