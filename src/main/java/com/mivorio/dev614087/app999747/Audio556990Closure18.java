package com.mivorio.dev614087.app999747;

final class Audio556990Closure18 implements Runnable {
    final /* synthetic */ Audio556990 outer;
    final /* synthetic */ AudioItem item;

    Audio556990Closure18(Audio556990 audio556990, AudioItem audioItem) {
        this.outer = audio556990;
        this.item = audioItem;
    }

    @Override
    public final void run() {
    	this.outer.removeDialog(3);
    	Audio556990.access$4500(this.outer);
    	//use track description instead
        Audio556990.access$4700(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio556990.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);    
    }
}
