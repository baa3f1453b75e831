package com.allebex.forum;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
