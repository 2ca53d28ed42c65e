package com.brameto.lagujamrudoffline;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {

	Audioplayer_Activity$19(Audioplayer_Activity _this) {
		this.outer = _this;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, matching the success paths.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audioplayer_Activity outer;
}
