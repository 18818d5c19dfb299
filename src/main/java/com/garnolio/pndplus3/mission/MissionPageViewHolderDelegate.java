/*
 * Callbacks a mission page's host implements. Pages receive it through registerMissionListener.
 */
package com.garnolio.pndplus3.mission;

import com.garnolio.pndplus3.mission.nodes.AbsMission;

public interface MissionPageViewHolderDelegate {
	void onShowMissionOverlay(AbsMission mission);
	void onClickMission(long mission_id);
	void onQueryPetViewer(String code);
	void onPetThumbnailCacheNotAvailable();
}
