package com.pridavan.onestore;

public interface ADListener {

	// 설치 확인된 광고의 서버 응답
	public void onPresent(String packageName);

	// 광고 화면 오픈
	public void onShow();
}
