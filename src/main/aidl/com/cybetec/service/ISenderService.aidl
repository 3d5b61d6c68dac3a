package com.cybetec.service;

interface ISenderService {
	void login(int arg);
	void deleteFriend(String traget);
	void myfriend(int mode);
	void exit();
	void getMeFire(String traget);
	void listAnyOne();
	void sendMessage(String data, String trget, int type);
	void listMessage();
	void praise(String traget);
	void clearMessage();
	void listExterMessage(String arg0);
	void uploadMeFire(String traget);
	void sendFeautre(String toId, String feature, String like);
	void doSearch(String name, String sex, String province, String city, String county, String feature, String line);
	void getAppVersion(String version);
	void updateArchive(String name, String sex, String province, String city, String county, String want, String phone);
	void uploadMeIMG(String traget);
	void getNviData(String assetId, String password);
	void addToFriend(String arg, String arg2);
	void playbackMusic();
	void stopbackMusic();
	void getTalkReq();
	void sendTalkReq(String assetId, String content);
	void shutdownApp();
	void hideLocation(boolean arg);
	void getHideState();
}
