package com.selmevan.finder.util;

/**
 * A file category that FileTypes maps extension hashes to; enabled switches the whole category.
 */
public final class HashedRule {

	public final int type;
	public final String mimeType;
	public boolean enabled;

	public HashedRule(int type, String mimeType, boolean enabled) {
		this.type = type;
		this.mimeType = mimeType;
		this.enabled = enabled;
	}
}
