package com.brameto.lagujamrudoffline;

final class Audioplayer_Activity$17 implements TrackInfoListener {

	Audioplayer_Activity$17(Audioplayer_Activity _this, AudioItem audioItem) {
		this.outer = _this;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		Audioplayer_Activity.access$5300(outer);

		outer.infoTitle = item.title;

		// A null trackInfo leaves artist, album and genre as empty strings rather than null.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		// The comment is always cleared. The description always comes from the item, never from
		// trackInfo.
		outer.infoComment = "";
		outer.infoDescription = item.description;

		Audioplayer_Activity.access$5100(outer);

		outer.trackInfoShown = true;

		Audioplayer_Activity.access$5500(outer);

		// All info fields are assigned before showDialog(2), so the dialog reads this item's
		// values.
		outer.showDialog(2);
	}

	private final Audioplayer_Activity outer;
	private final AudioItem item;
}
