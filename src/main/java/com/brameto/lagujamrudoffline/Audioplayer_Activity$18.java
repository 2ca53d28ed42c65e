package com.brameto.lagujamrudoffline;

final class Audioplayer_Activity$18 implements Runnable {

	Audioplayer_Activity$18(Audioplayer_Activity _this, AudioItem audioItem) {
		this.outer = _this;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audioplayer_Activity.access$5300(outer);
		Audioplayer_Activity.access$5500(outer);

		outer.infoTitle = item.title;
		// These are reset explicitly so values from a previously shown track do not carry over.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;

		Audioplayer_Activity.access$5100(outer);

		outer.trackInfoShown = true;
		outer.showDialog(2);
	}

	private final Audioplayer_Activity outer;
	private final AudioItem item;
}
