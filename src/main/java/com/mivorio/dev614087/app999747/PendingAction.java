package com.mivorio.dev614087.app999747;

// An action a page holds until its service is bound; the pages only keep (and clear) a reference to one.
public interface PendingAction {
}
