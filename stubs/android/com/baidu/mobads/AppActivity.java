/* Stand-in for the Baidu mobile ads SDK: the SDK's landing-page activity and its theme setting. */
package com.baidu.mobads;

public class AppActivity {

	public enum ActionBarColorTheme {
		ACTION_BAR_WHITE_THEME
	}

	/** No landing page is ever opened, so the theme is not used. */
	public static void setActionBarColorTheme(ActionBarColorTheme theme) {
	}
}
