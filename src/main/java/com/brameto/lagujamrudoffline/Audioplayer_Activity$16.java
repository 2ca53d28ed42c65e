package com.brameto.lagujamrudoffline;

final class Audioplayer_Activity$16 implements TrackDataLoader.TrackDataListener {

	Audioplayer_Activity$16(Audioplayer_Activity _this, AudioItem audioItem) {
		this.outer = _this;
		this.item = audioItem;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		// Passes on the item captured when this listener was created, not whatever item is current
		// when the data arrives.
		Audioplayer_Activity.access$3300(this.outer, this.item, trackData);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 record the message. Any other code is ignored here.
		if (errorCode == -3 || errorCode == -1) {
			outer.trackDataError = message;
		}
	}

	private final Audioplayer_Activity outer;
	private final AudioItem item;
}
