/*
 * Holds the app's custom JPush message permission name as a constant.
 */
package com.pelronor.mdlife.red;

public final class Manifest {
	public final static class permission {
		public static final String JPUSH_MESSAGE = "com.pelronor.mdlife.red.permission.JPUSH_MESSAGE";
	}
}
