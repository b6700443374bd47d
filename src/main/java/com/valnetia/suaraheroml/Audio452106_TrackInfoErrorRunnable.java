package com.valnetia.suaraheroml;

import android.widget.Toast;

final class Audio452106_TrackInfoErrorRunnable implements Runnable {
	final Audio452106 this$0;
	
	Audio452106_TrackInfoErrorRunnable(final Audio452106 audio452106) {
		super();
		this.this$0 = audio452106;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
