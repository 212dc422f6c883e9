package com.mivorio.dev614087.app999747;

final class AudioService$2 {
	static final int[] $SwitchMap$com$mivorio$dev614087$app999747$PlaylistStatus = new int[PlaylistStatus.values().length];

	static {
		try {
			$SwitchMap$com$mivorio$dev614087$app999747$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev614087$app999747$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev614087$app999747$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
