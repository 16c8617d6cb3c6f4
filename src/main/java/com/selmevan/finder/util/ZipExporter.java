package com.selmevan.finder.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Streams selected files into a ZIP archive with progress and duplicate handling.
 * <p>Configuration is fixed at construction time; file transfer is performed
 * incrementally through {@link #addFile(File, String, String)}.</p>
 */
public final class ZipExporter {
	public interface ExportListener {
		/**
		 * Reports byte-level progress for {@code copied}.
		 */
		void onProgress(long total, long copied);
		
		/**
		 * Called when the file finishes successfully.
		 *
		 * @see #onFileFailed
		 */
		void onFileDone(File file);
		
		/**
		 * Called when the file fails.
		 *
		 * @see #onFileDone
		 */
		void onFileFailed(File file);
		
		/** Returns {@code true} when the transfer should stop. */
		boolean isCancelled();
	}
	
	/**
	 * Remembers every entry name written to this archive; only keys are read.
	 */
	private final HashMap<String, String> usedNames;
	private final byte[] buffer;
	
	private ZipOutputStream zipStream;
	private boolean preserveTimes;
	private boolean allowDuplicates;
	private ExportListener listener;
	private boolean recursive;
	private boolean includeHidden;
	private File destination;
	
	public ZipExporter(final ExportListener listener, final File destination,
	final boolean preserveTimes, final boolean includeHidden, final boolean recursive,
	final boolean allowDuplicates) {
		usedNames = new HashMap<>();
		buffer = new byte[8196];
		
		this.listener = listener;
		this.destination = destination;
		this.preserveTimes = preserveTimes;
		this.includeHidden = includeHidden;
		this.recursive = recursive;
		this.allowDuplicates = allowDuplicates;
		
		try {
			// If the stream cannot be opened, zipStream stays null and addFile always returns
			// false.
			this.zipStream = new ZipOutputStream(new FileOutputStream(this.destination));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a filesystem-safe entry name.
	 * <p>Null inputs become empty, a slash at the first position is skipped, and
	 * invalid characters are replaced with underscores.</p>
	 *
	 * @see #uniqueEntryName
	 */
	private final String sanitizeName(final String entryName) {
		if (entryName == null) return "";
		
		final StringBuilder temp = new StringBuilder();
		int index = 0;
		char letter;
		// Stops once the result passes 248 characters; the loop may append one more, so a name can
		// reach 249 characters.
		while (index < entryName.length()
		&& temp.length() <= 248) {
			letter = entryName.charAt(index);
			
			// Only a slash at index 0 is dropped; later slashes are kept as directory separators.
			if (letter == '/') {
				if (index == 0) {
					index++;
					continue;
				}
			} else if (StringUtils.isInvalidNameChar(letter)) {
				letter = '_';
			}
			
			temp.append(letter);
			index++;
		}
		return temp.toString();
	}

	/**
	 * Generates a unique entry name under {@code parentPath}.
	 *
	 * <p>When {@code allowDuplicates} is {@code false}, numeric suffixes
	 * are appended as needed.</p>
	 *
	 * @see #sanitizeName
	 */
	private final String uniqueEntryName(String parentPath,
	String entryName, boolean allowDuplicates) {
		if (StringUtils.isBlank(entryName)) return "";
		
		String temp;
		if (StringUtils.isBlank(parentPath)) parentPath = "";
		// parentPath is joined to the name directly, so it must already end with a separator if
		// one is wanted.
		temp = parentPath + entryName;
		if (!allowDuplicates) {
			String mainEntryName = "";
			String extensionName = "";
			
			final int dotIndex = entryName.lastIndexOf('.');
			if (dotIndex > 0) {
				mainEntryName = entryName.substring(0, dotIndex);
				extensionName = entryName.substring(dotIndex);
			} else if (dotIndex == 0) {
				mainEntryName = entryName;
				extensionName = "";
			} else mainEntryName = entryName;

			if (StringUtils.isBlank(mainEntryName)) {
				mainEntryName = "";
			}

			if (StringUtils.isBlank(extensionName)) {
				extensionName = "";
			}
			boolean exists = true;
			int version = 1;
			final StringBuilder builder = new StringBuilder();
			// Tries name(1), name(2) and so on until an unused name is found; for example "a.txt"
			// becomes "a(1).txt".
			while (exists) {
				exists = usedNames.containsKey(temp);
				if (exists) {
					builder.setLength(0);
					temp = builder
					.append(parentPath)
					.append(mainEntryName)
					.append("(")
					.append(version++)
					.append(")")
					.append(extensionName)
					.toString();
				}
			}
		}
		
		// The chosen name is recorded even when duplicates are allowed.
		usedNames.put(temp, temp);
		return temp;
	}

	public final boolean finish() {
		boolean finished = false;
		try {
			// Any error here makes the result false, so a broken archive is reported.
			zipStream.flush();
			zipStream.finish();
			finished = true;
		} catch (Exception e) {
		} finally {
			try {
				if (zipStream != null) zipStream.close();
			} catch (Exception e) {
				finished = false;
			}
		}
		return finished;
	}

	/**
	 * Copies a file into the archive and reports its result to the listener.
	 *
	 * @return Returns {@code false} when the file cannot be taken or fails to be
	 * added; {@code true} when it is added or skipped because there is no
	 * listener, the transfer is cancelled or the file lies at the destination.
	 *
	 * @see #uniqueEntryName
	 * @see #sanitizeName
	 *
	 * @see ExportListener#onFileDone
	 * @see ExportListener#onFileFailed
	 * @see ExportListener#onProgress
	 * @see ExportListener#isCancelled
	 */
	public final boolean addFile(File file, String parentPath, String name) {
		if (zipStream == null
		|| file == null
		|| StringUtils.isBlank(name)
		|| StorageUtils.isInvalidName(name)) return false;
		// Skips without error when there is no listener, the transfer is cancelled, or the file is
		// the archive itself or lies inside it, so the archive never adds itself.
		if (this.listener == null
		|| this.listener.isCancelled()
		|| StorageUtils.isSameOrNestedPath(this.destination.getPath(), file.getPath())) return true;
		
		// May throw java.io.FileNotFoundException.
		FileInputStream fileStream = null;
		long readCount = 0;
		final long fileSize = file.length();
		try {
			fileStream = new FileInputStream(file);
			final ZipEntry entry = new ZipEntry(uniqueEntryName(sanitizeName(parentPath),
			sanitizeName(name), this.allowDuplicates));
			// The source time is kept only when preserveTimes is set.
			if (this.preserveTimes) entry.setTime(file.lastModified());
			zipStream.putNextEntry(entry);
			
			int count = 0;
			// Cancelling stops the copy partway through; the entry is closed and reported as
			// failed with only part of the data.
			while ((count = fileStream.read(buffer)) != -1
			&& !this.listener.isCancelled()) {
				zipStream.write(buffer, 0, count);
				readCount += count;
				this.listener.onProgress(fileSize, readCount);
			}
			
			zipStream.closeEntry();
			if (count != -1) {
				this.listener.onFileFailed(file);
				return false;
			}
			this.listener.onFileDone(file);
			return true;
		} catch (Exception e) {
			this.listener.onFileFailed(file);
		} finally {
			try {
				if (fileStream != null) fileStream.close();
			} catch (Exception e) { }
		}
		return false;
	}
}
