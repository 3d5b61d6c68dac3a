package com.cybetec.service;

interface ISenderService {
	void login(int pageNo);
	void deleteFriend(String traget);
	void myfriend(int mode);
	void exit();
	void getMeFire(String traget);
	void listAnyOne();
	void sendMessage(String data, String trget, int type);
	void listMessage();
	void praise(String traget);
	void clearMessage();
	void listExterMessage(String exterNumber);
	void uploadMeFire(String traget);
	void sendFeautre(String toId, String feature, String like);
	void doSearch(String name, String nick, String province, String city, String county, String feature, String line);
	void getAppVersion(String version);
	void updateArchive(String name, String nick, String province, String city, String county, String want, String phone);
	void uploadMeIMG(String traget);
	void getNviData(String assetId, String password);
	void addToFriend(String assetId, String friend);
	void playbackMusic();
	void stopbackMusic();
	void getTalkReq();
	void sendTalkReq(String assetId, String content);
	void shutdownApp();
	void hideLocation(boolean hide);
	void getHideState();
}
