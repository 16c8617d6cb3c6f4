/*
 * Decides whether a file passes a search built from many criteria: inclusive size and date ranges,
 * an optional file-type check, a name or path text match, and an optional signature read from the
 * file's start and end. acceptsFile runs the in-memory tests first and opens the file only when
 * all of them passed. Directories are always accepted.
 */
package com.selmevan.finder.filter2;

import com.selmevan.finder.util.FileNameFilter;
import com.selmevan.finder.util.FileTypes;
import com.selmevan.finder.util.HashedRule;
import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.regex.Pattern;

public final class MediaFilter implements EntryFilter {
	private final String searchText;
	private final boolean filePath;
	private final boolean regex;
	private final boolean caseSensitive;
	private final String searchTextLower;
	private final Pattern regexPartial;
	private final Pattern regexWhole;
	private final boolean isInFileType;
	private final FileNameFilter mediaAcceptor;
	private final boolean isInFileSize;
	private final long smallerSize;
	private final long largerSize;
	private final boolean isInFileDate;
	private final long validFrom;
	private final long validUntil;
	private final boolean validForSign;
	private final char[] signHead;
	private final char[] signTail;
	private final int beyondSt;
	private final int fromEnd;
	/**
	 * Maps the keys used by FileTypes to the rules for the five categories; it is filled once in
	 * the constructor and read by matchesFileType.
	 */
	private final HashMap<Integer, HashedRule> rulesMap = new HashMap<>();
	/**
	 * Read buffer reused by every signature check; a signature needing more than 1024 bytes makes
	 * readFully throw, which the check reports as no match.
	 */
	private final byte[] fileChars = new byte[1024];

	public MediaFilter(String searchText, boolean filePath, boolean regex, boolean caseSensitive, boolean isInFileType, boolean imgRule,
			boolean audRule, boolean vidRule, boolean docRule, boolean othRule, boolean fileMatchRule,
			String fileNameFrom, String fileNameEnd, boolean isInFileSize, long fileSizeFrom, long fileSizeEnd,
			boolean isInFileDate, long fileDateFrom, long fileDateEnd, boolean validForSign, String signHead,
			String signTail, int beyondSt, int fromEnd) {
		super();
		this.searchText = searchText == null ? null : searchText.trim();
		this.filePath = filePath;
		this.regex = regex;
		this.caseSensitive = caseSensitive;
		this.searchTextLower = this.searchText == null ? null : this.searchText.toLowerCase();
		this.regexPartial = StringUtils.compilePartialPattern(this.searchText, caseSensitive);
		this.regexWhole = StringUtils.compileWholePattern(this.searchText, regex, caseSensitive);
		this.isInFileType = isInFileType;

		// Rules are keyed by category id 1 to 5 so matchesFileType can look them up by
		// FileTypes.extensionHash.
		FileTypes.registerImages(this.rulesMap, new HashedRule(1, "image/*", imgRule));
		FileTypes.registerAudio(this.rulesMap, new HashedRule(2, "audio/*", audRule));
		FileTypes.registerVideos(this.rulesMap, new HashedRule(3, "video/*", vidRule));
		FileTypes.registerDocuments(this.rulesMap, new HashedRule(4, null, docRule));
		FileTypes.registerApk(this.rulesMap, new HashedRule(5, null, othRule));
		this.mediaAcceptor = new FileNameFilter();
		// FileNameFilter gets the same category switches plus the name bounds; matchesFileType
		// hands it rulesMap when its matchAllNames flag is set.
		this.mediaAcceptor.configure(imgRule, audRule, vidRule, docRule, othRule, fileMatchRule, fileNameFrom, fileNameEnd);
		this.isInFileSize = isInFileSize;
		this.smallerSize = fileSizeFrom > fileSizeEnd ? fileSizeEnd : fileSizeFrom;
		this.largerSize = fileSizeFrom > fileSizeEnd ? fileSizeFrom : fileSizeEnd;
		this.isInFileDate = isInFileDate;
		this.validFrom = fileDateFrom > fileDateEnd ? fileDateEnd : fileDateFrom;
		// 86399999 ms is one day less a millisecond, so the later date covers its whole day: an
		// end of 0 gives validUntil 86,399,999.
		this.validUntil = (fileDateFrom > fileDateEnd ? fileDateFrom : fileDateEnd) + 86399999;
		this.validForSign = validForSign;
		// Signatures are trimmed and uppercased, and a blank one becomes null, which
		// matchesSignature treats as no constraint on that end.
		this.signHead = StringUtils.isBlank(signHead) ? null : signHead.trim().toUpperCase().toCharArray();
		this.signTail = StringUtils.isBlank(signTail) ? null : signTail.trim().toUpperCase().toCharArray();
		this.beyondSt = beyondSt;
		this.fromEnd = fromEnd;
	}

	/**
	 * Compares the start and the end of the file with the given signatures;
	 * '?' in a signature matches any character.
	 */
	private final boolean matchesSignature(File file, final long fileSize, final char[] head, final char[] tail, final int gapSt, final int gapEnd) {
		// Each nested guard must hold before the file is opened; any failing guard falls through
		// to the final return false, so a null file, an empty file or two absent signatures never
		// match.
		if (head != null || tail != null) {
			if (file != null) {
				if (fileSize >= 1) {
					int size0 = head == null ? 0 : head.length;
					int size1 = tail == null ? 0 : tail.length;
					if (size0 != 0 || size1 != 0) {
						if (size0 <= fileSize && size1 <= fileSize) {
							// The head plus its starting gap must fit inside the file, counted in
							// signature characters; a zero or negative gap means reading from
							// offset 0.
							if (size0 <= 0 || gapSt <= 0 || size0 + gapSt <= fileSize) {
								if (size1 <= 0 || gapEnd <= 0 || size1 + gapEnd <= fileSize) {
									char[] temp;
									RandomAccessFile raf = null;
									try {
										raf = new RandomAccessFile(file, "r");
									} catch (Exception e) {
										return false;
									}
									try {
										if (size0 > 0) {
											// Reads one byte for every three signature characters,
											// rounded up: an 8-character head reads 3 bytes, and
											// so does a 9-character head.
											int theBytes0 = size0 % 3 == 0 ? size0 / 3 : size0 / 3 + 1;
											if (gapSt > 0) {
												raf.seek(gapSt);
											}
											// readFully throws when the file ends early or the
											// count exceeds the buffer; the catch below turns that
											// into no match.
											raf.readFully(this.fileChars, 0, theBytes0);
											temp = StringUtils.bytesToChars(this.fileChars, 0, theBytes0);
											for(int i = 0; i < size0; i++) {
												// Positions holding '?' are skipped, so only the
												// other characters must equal the converted bytes.
												if(head[i]!='?') {
													if(temp[i]!=head[i]) {
														try {
															raf.close();
														}catch(Exception e) {
														}
														return false;
													}
												}
											}
										}
										if (size1 > 0) {
											int theBytes1 = size1 % 3 == 0 ? size1 / 3 : size1 / 3 + 1;
											if (gapEnd > 0) {
												// Seeks back from the end: with fileSize 100, a
												// 6-character tail (2 bytes) and gapEnd 10, bytes 88
												// and 89 are read.
												raf.seek(fileSize - theBytes1 - gapEnd);
											} else {
												raf.seek(fileSize - theBytes1);
											}
											raf.readFully(this.fileChars, 0, theBytes1);
											temp = StringUtils.bytesToChars(this.fileChars, 0, theBytes1);
											for(int i = 0; i < size1; i++) {
												if(tail[i]!='?') {
													if(temp[i]!=tail[i]) {
														try {
															raf.close();
														}catch(Exception e) {
														}
														return false;
													}
												}
											}
										}
									} catch (Exception e) {
										// Any I/O or conversion failure closes the file and
										// reports no match.
										try {
											raf.close();
										}catch(Exception e1) {
										}
										return false;
									} catch (Error e) {
										// Errors are not swallowed: the file is closed and the
										// Error is rethrown to the caller.
										try {
											raf.close();
										}catch(Exception e1) {
										}
										throw e;
									}
									try {
										raf.close();
									}catch(Exception e) {
									}
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	private final boolean matchesFileType(String fileName) {
		// With matchAllNames set, FileNameFilter decides using the category rules; otherwise only
		// the extension key is looked up.
		if (this.mediaAcceptor.matchAllNames) {
			return this.mediaAcceptor.accepts(fileName, this.rulesMap);
		} else {
			Integer type = FileTypes.extensionHash(fileName);
			if (type == null)
				return false;
			HashedRule rule = this.rulesMap.get(type);
			return rule != null ? rule.enabled : false;
		}
	}

	@Override
	public final boolean acceptsFile(File file, String dirName, String fileName, long fileLength, long fileModified) {
		if (this.isInFileSize && (fileLength < this.smallerSize || fileLength > this.largerSize))
			return false;
		if (this.isInFileDate && (fileModified < this.validFrom || fileModified > this.validUntil))
			return false;
		if (this.isInFileType) {
			if (!this.matchesFileType(fileName)) {
				return false;
			}
		}
		// The && short-circuits, so the file is opened for the signature check only after the text
		// matched and only when validForSign is set.
		return StringUtils.matches(dirName, fileName, this.searchText, this.searchTextLower, this.regexPartial,
				this.regexWhole, this.filePath, this.regex, this.caseSensitive)
				&& (!this.validForSign
						|| this.matchesSignature(file, fileLength, this.signHead, this.signTail, this.beyondSt, this.fromEnd));
	}

	@Override
	public final boolean acceptsDirectory(String dirPath) {
		return true;
	}

	@Override
	public final boolean isNoMediaPath(String dirPath) {
		return false;
	}
}
