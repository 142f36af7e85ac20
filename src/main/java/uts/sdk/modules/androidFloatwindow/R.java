package uts.sdk.modules.androidFloatwindow;

public final class R {
	private R() { 
	}
}
