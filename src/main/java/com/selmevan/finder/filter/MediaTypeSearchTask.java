/*
 * Finds files whose names end in a sequence number and groups files that share a base name. onFile
 * passes each scanned file through toNumberedFile, which reads the number backward from just
 * before the extension in Arabic, full-width, Chinese or enclosed-numeral form and keeps it as a
 * zero-padded 32-digit string. Matching entries are collected in candidates, and finish sorts them
 * and builds FolderEntry groups in the inherited groups list. onFinished then hands those groups
 * to the activity, so finish must run after the last onFile call.
 */
package com.selmevan.finder.filter;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.adapter.ViewOptions;
import com.selmevan.finder.comparator.NameTripleComparator;
import com.selmevan.finder.data.file.AppEntry;
import com.selmevan.finder.data.file.CheckableList;
import com.selmevan.finder.data.file.FolderEntry;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.Names;
import com.selmevan.finder.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public final class MediaTypeSearchTask extends FilterTask {
	protected final ArrayList<AppEntry> candidates = new ArrayList<>(2);
	
	public MediaTypeSearchTask(ArrayList<? extends CheckableList> files, EntryFilter workspace) {
		super(files, workspace);
	}
	
	//从扩展名之前的文件名末尾向前解析编号，得到基础名称、扩展名和32位的编号
	private final AppEntry toNumberedFile(SizedFile file, String otherName) {
		// Returns null when no number is found. For example, "ep12.mp4" gives the extension
		// ".mp4", the base name "ep" and an id of thirty zeros followed by "12".
		if(file == null || otherName == null) {
			return null;
		}
		int sl = otherName.length();
		int index = sl - 1;
		while(index > -1 && otherName.charAt(index) != '.') {
			index --;
		}
		// A dot at position 0 counts as no extension, so the whole name is scanned.
		String extension = (index > 0 ? otherName.substring(index) : null);
		char[] arr = new char[32];
		// Digits are written right to left into this buffer, so the number ends right-aligned and
		// zero-padded, with index 31 as the units place.
		Arrays.fill(arr, '0');
		
		//idx是当前写入的位置，十、百、千、万、亿、兆会改变它
		int idx = arr.length - 1, cutIndex = -1, unitOffset = 0;
		boolean chineseNumber = false, founded = false;
		scan:
		for(int pos = (index > 0 ? index : sl) - 1; pos > -1 && idx > -1; pos --) {
			char c = otherName.charAt(pos);
			int number = 0;
			if(c >= '\u2160' && c <= '\u216b') {//大写罗马数字1-12
				number = c - '\u2160' + 1;
			} else if(c >= '\u2170' && c <= '\u2179') {//小写罗马数字1-10
				number = c - '\u2170' + 1;
			} else if(c >= '\u2460' && c <= '\u2473') {//带圈数字1-20
				number = c - '\u2460' + 1;
			} else if(c >= '\u2474' && c <= '\u2487') {//带括号的数字1-20
				number = c - '\u2474' + 1;
			} else if(c >= '\u2488' && c <= '\u249b') {//带点的数字1-20
				number = c - '\u2488' + 1;
			} else if(c >= '\u2776' && c <= '\u277f') {//反白带圈数字1-10
				number = c - '\u2776' + 1;
			} else if(c >= '\u3220' && c <= '\u3229') {//带括号的汉字数字1-10
				number = c - '\u3220' + 1;
			}
			// A single enclosed or Roman numeral ends parsing at once: the text before it becomes
			// the base name, and its value, padded to 32 digits, becomes the id.
			if(number > 0) {
				String value = Integer.toString(number);
				return new AppEntry(file.getPath(), file.depth,
						file.length(), null, file.lastModified(), otherName.substring(0, pos), extension,
						"00000000000000000000000000000000".substring(value.length()) + value);
			}
			
			if((c >= '0' && c <= '9') || (c >= '\uff10' && c <= '\uff19')) {//半角和全角数字
				// After a Chinese numeral, an Arabic digit ends the number and stays in the base
				// name, because the base name is cut just after pos.
				if(chineseNumber) {//不与中文数字混用
					cutIndex = pos;
					break scan;
				}
				// Full-width digits are shifted onto '0'-'9', and each digit takes its own place
				// by moving idx left.
				arr[idx --] = (char) (c <= '9' ? c : c - '\uff10' + '0');
				founded = true;
				continue;
			}
			
			switch(c) {
				case '\u3007':
				case '\u96f6'://零
				// Zero characters are only skipped, leaving the '0' already in the buffer, and
				// they do not mark a number as found.
				continue;
				
				case '\u4e00':
				case '\u58f1':
				case '\u58f9':
				case '\u5f0c':
				// Chinese digits are written at idx without moving it, so only unit characters
				// choose the next place.
				arr[idx] = '1'; break;
				
				case '\u4e8c':
				case '\u5f10':
				case '\u8cae':
				case '\u8d30':
				case '\u5f0d':
				arr[idx] = '2'; break;
				
				case '\u4e09':
				case '\u53c1':
				case '\u53c2':
				case '\u53c3':
				case '\u53c4':
				case '\u5f0e':
				arr[idx] = '3'; break;
				
				case '\u56db':
				case '\u8086':
				arr[idx] = '4'; break;
				
				case '\u4e94':
				case '\u4f0d':
				arr[idx] = '5'; break;
				
				case '\u516d':
				case '\u9646':
				case '\u9678':
				arr[idx] = '6'; break;
				
				case '\u4e03':
				case '\u67d2':
				arr[idx] = '7'; break;
				
				case '\u516b':
				case '\u634c':
				arr[idx] = '8'; break;
				
				case '\u4e5d':
				case '\u7396':
				arr[idx] = '9'; break;
				
				case '\u5341':
				case '\u62fe'://十
				// Ten writes 1 to the tens place of the current group. With digit 3, ten, digit 5,
				// the 5 fills the units, ten writes 1, and the 3 overwrites it, giving 35.
				idx = 30 - unitOffset; arr[idx] = '1'; break;
				
				case '\u4f70':
				case '\u767e':
				case '\u964c'://百
				// Hundred and thousand only move idx; unitOffset puts them inside the group opened
				// by a larger unit read earlier.
				idx = 29 - unitOffset; continue;
				
				case '\u4edf':
				case '\u5343':
				case '\u9621'://千
				idx = 28 - unitOffset; continue;
				
				case '\u4e07':
				case '\u842c'://万
				// The large units jump to index 27 (10^4), 23 (10^8) or 19 (10^12) and set
				// unitOffset for the smaller units that follow them.
				idx = 27; unitOffset = 4; continue;
				
				case '\u4ebf':
				case '\u5104'://亿
				idx = 23; unitOffset = 8; continue;
				
				case '\u5146'://兆
				idx = 19; unitOffset = 12; continue;
				
				default:
				// Text between the number and the extension is skipped; once a number is found,
				// the first other character ends the base name.
				if(founded) {
					cutIndex = pos;
					break scan;
				}
				continue;
			}
			chineseNumber = true;
			founded = true;
		}
		// This is null when the number reaches the start of the name.
		String baseName = (cutIndex > -1 ? otherName.substring(0, cutIndex + 1) : null);
		
		String id = new String(arr, 0, 32);
		// A Chinese numeral needs a non-empty base name, while Arabic digits are accepted even
		// when the base name is null.
		if(founded && (!chineseNumber || !StringUtils.isEmpty(baseName))) {
			return new AppEntry(file.getPath(), file.depth,
					file.length(), null, file.lastModified(), baseName, extension, id);
		}
		return null;
	}
	
	
	@Override
	protected final void onFinished(MainActivity activity, Exception exception) {
		ViewOptions pendingExit = new ViewOptions(1, false, false, -1);
		if(activity == null) {
			return;
		}
		// Passes in the groups that finish built.
		activity.onScanFinished(exception, groups, pendingExit);
	}
	
	@Override
	protected final void onFile(HashMap<SizedFile, SizedFile> directoryList, EntryFilter directory, SizedFile file, String accept, String otherName) {
		if(file == null) {
			return ;
		}
		// Files without a number are ignored.
		AppEntry scannedFile = toNumberedFile(file, otherName);
		if(scannedFile == null) {
			return ;
		}
		candidates.add(scannedFile);
		AppConfig.matchCount ++;
	}
	
	@Override
	protected final void finish() {
		// The loop below compares each entry only with the one before it, so it relies on this
		// order.
		Collections.sort(candidates, new NameTripleComparator());
		
		String oldName, name, nameW, fmNameW;
		oldName = name = fmNameW = null;
		int duplicate = 0;
		
		FolderEntry sameFile = new FolderEntry(1, -1L, null);
		// Each run of entries whose appName matches by Names.same becomes one FolderEntry. name
		// and oldName hold the previous entry's appName and parentPath, and duplicate counts how
		// many entries in a row shared a parentPath.
		for(int i = 0, endIdx = candidates.size(); i < endIdx; i ++) {
			if(cancelled) {
				return;
			}
			AppEntry scannedFile = candidates.get(i);
			if(scannedFile == null || StringUtils.isEmpty(scannedFile.appName)
					|| StringUtils.isEmpty(scannedFile.versionName)) {
				continue;
			}
			nameW = scannedFile.appName;
			fmNameW = scannedFile.parentPath;
			if(Names.same(nameW, name)) {
				if(StringUtils.isEmpty(fmNameW)) {
					if(!StringUtils.isEmpty(oldName)) {
						if(duplicate <= 0 && sameFile.size() > 0) {
							sameFile.remove(sameFile.size() - 1);
						}
						sameFile.add(scannedFile);
						duplicate = 0;
					} else {
						++ duplicate;
						sameFile.add(scannedFile);
					}
				} else if(!fmNameW.equals(oldName)) {
					// When the parentPath changes, the previous entry is dropped unless it shared
					// its folder with the entry before it.
					if(duplicate <= 0 && sameFile.size() > 0) {
						sameFile.remove(sameFile.size() - 1);
					}
					sameFile.add(scannedFile);
					duplicate = 0;
				} else {
					++ duplicate;//相同则不用去掉
					sameFile.add(scannedFile);
				}
				
			} else {
				// processedCount is taken before the group is trimmed.
				AppConfig.processedCount += sameFile.size();
				if(duplicate > 0) {
					duplicate = 0;
				} else if(sameFile.size() > 0) {//去掉最后一个
					sameFile.remove(sameFile.size() - 1);
				}
				//不需要保存只有一个基础名称的文件
				if(sameFile.size() <= 1 && groups.size() > 0) {
					// This removes the group that was just closed.
					groups.remove(groups.size() - 1);
				}
				sameFile = new FolderEntry(2, -1L, Names.title(nameW));
				sameFile.add(scannedFile);
				
				groups.add(sameFile);
				duplicate = 0;
			}
			name = nameW;
			oldName = fmNameW;
		}
		// The last run is closed the same way. For example, A and B in one folder followed by C in
		// another holds A, B, C here; closing drops C and keeps a group of two.
		AppConfig.processedCount += sameFile.size();
		if(duplicate > 0) {
			duplicate = 0;
		} else if(sameFile.size() > 0) {//去掉最后一个
			sameFile.remove(sameFile.size() - 1);
		}
		//不需要保存只有一个基础名称的文件
		if(sameFile.size() <= 1 && groups.size() > 0) {
			groups.remove(groups.size() - 1);
		}
		candidates.clear();
		System.gc();
	}
}
