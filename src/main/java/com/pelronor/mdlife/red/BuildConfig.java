package com.pelronor.mdlife.red;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
