/*
 * Counts the directory entries passed to accepts, then judges that count once per group in
 * acceptsGroup, which also resets it; accepts itself never admits an entry.
 */
package com.selmevan.finder.filter2;

public final class MatchCountFilter extends TypeFilter {
	private final boolean exactEquals;
	private final boolean onlyZero;
	private final boolean prevInRange;
	private final int prevMin;
	private final int prevMax;
	private final boolean trailInRange;
	private final int trailMin;
	private final int trailMax;

	private int matchCount;

	public MatchCountFilter(boolean exactCount, boolean includeZero, boolean betweenPrevious, boolean betweenTrailing,
			int beforePrevMin, int beforePrevMax, int afterMin, int afterMax) {
		super(7);

		this.exactEquals = exactCount;
		this.onlyZero = includeZero;
		this.prevInRange = betweenPrevious;
		this.trailInRange = betweenTrailing;
		this.prevMin = beforePrevMin < 0 ? 0 : beforePrevMin;
		// A negative minimum becomes 0 and a negative maximum becomes Integer.MAX_VALUE, so a
		// negative bound leaves that side of the range open.
		this.prevMax = beforePrevMax < 0 ? Integer.MAX_VALUE : beforePrevMax;
		this.trailMin = afterMin < 0 ? 0 : afterMin;
		this.trailMax = afterMax < 0 ? Integer.MAX_VALUE : afterMax;
		this.matchCount = 0;
	}

	@Override
	public final boolean acceptsGroup(long currentDate, String newParentKey, int totalCount) {
		int count = this.matchCount;
		int remaining = totalCount - count;

		// The counter is reset before any check can return, so every group starts counting from
		// zero whatever the verdict.
		this.matchCount = 0;

		if (totalCount < 0)
			return false;
		if (count < 0)
			return false;
		if (totalCount < count)
			return false;
		if (remaining < 0)
			return false;
		if (totalCount < remaining)
			return false;

		if (this.exactEquals && totalCount == count)
			return true;
		if (this.onlyZero && count == 0)
			return true;
		if (this.prevInRange && count >= this.prevMin && count <= this.prevMax)
			return true;
		// The four tests are tried in order and any one suffices; with count 2 and totalCount 5,
		// remaining is 3, so trailing bounds of 1 to 4 accept.
		return this.trailInRange && remaining >= this.trailMin && remaining <= this.trailMax;
	}

	@Override
	public final boolean accepts(String pathCheck, String fileName, long fileSize, long fileDate, boolean isDirectory) {
		if (isDirectory)
			this.matchCount++;
		return false;
	}
}
