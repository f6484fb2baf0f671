package com.elvano.app;

/**
 * The player's side of the playlist service: the hooks it calls when a playlist is loaded or
 * expanded. The player takes the playlist it is handed as the one it plays.
 */
final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(final Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
