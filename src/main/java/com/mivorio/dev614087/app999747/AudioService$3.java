package com.mivorio.dev614087.app999747;

final class AudioService$3 implements Runnable {
	final AudioService service;
	final String name;

	AudioService$3(AudioService service, String name) {
		this.service = service;
		this.name = name;
	}

	@Override
	public final void run() {
		service.handleName(name);
	}
}
