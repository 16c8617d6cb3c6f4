/*
 * Extracts selected tags from the Exif segment of a JPEG and can blank its GPS coordinates in
 * place. The constructor opens the file and calls readExif, which walks the JPEG markers until it
 * reaches the Exif segment. Inside that segment, readIfd reads IFD0 first, because IFD0 supplies
 * the offsets of the Exif and GPS sub-directories, which are read next. Every directory adds its
 * tags to the shared tags map and stores offsets in the instance fields. When zeroing is
 * requested, a segment that has a TIFF header gets its GPS rationals overwritten. Any other
 * segment with that marker has the digits of its two marker-tagged text values replaced.
 */
package com.selmevan.finder.exif;

import com.selmevan.finder.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public final class ExifReader {

    /**
     * Holds one parsed directory entry; only entries whose formatted value is not blank are
     * stored.
     */
    private static class TagEntry {
        public final int tagId;
        public final int dataType;
        public final int count;
        /**
         * Absolute file position of the value when it lies outside the entry, or -1 when the value
         * was stored inside the entry itself.
         */
        public final long valueOffset;
        public final String stringValue;
        public final boolean isOutOfLine;

        public TagEntry(int tagId, int dataType, int count, long valOffset, String strValue, boolean outOfLine) {
            this.tagId = tagId;
            this.dataType = dataType;
            this.count = count;
            this.valueOffset = valOffset;
            this.stringValue = strValue;
            this.isOutOfLine = outOfLine;
        }

        /**
         * Returns the size of the value in bytes, worked out from its type and count, or -1 for
         * types not listed. For example, three RATIONALs give 24 bytes.
         */
        public static int valueByteLength(int dataType, int count) {
            switch(dataType) {
            case 1:  //BYTE
            case 2:  //ASCII
            case 7:  //UNDEFINED
                return count * 1;
            case 3:  //SHORT
                return count * 2;
            case 4:  //LONG
            case 9:  //SLONG
                return count * 4;
            case 5:  //RATIONAL
            case 10: //SRATIONAL
                return count * 8;
            default:
                return -1;
            }
        }

        @Override
        public final String toString() {
            return stringValue == null ? "" : stringValue;
        }
    }

    /**
     * Keyed by tag id and shared across all directories read, so a later directory overwrites an
     * earlier entry with the same id.
     */
    public final HashMap<Integer, TagEntry> tags;

    /**
     * Absolute file position of the TIFF header; all IFD and value offsets in the segment are
     * relative to it.
     */
    private long tiffBase;
    private long ifd0Offset;
    private long exifIfdOffset, gpsIfdOffset, nextIfdOffset;
    /**
     * Absolute bounds of the Exif segment, from its marker to the byte after its payload; the GPS
     * writes must fall strictly inside them.
     */
    private long exifStart, exifEnd;

    /**
     * With zeroLatLong the file is opened read-write so the blanking writes can happen. Parsing
     * errors are swallowed, so tags keeps whatever was read before a failure.
     */
    public ExifReader(File file, boolean zeroLatLong) {
        tags = new HashMap<Integer, TagEntry>();

        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, zeroLatLong ? "rw" : "r");
            readExif(in, zeroLatLong);
        } catch(Exception e) {
        } finally {
            try { in.close(); } catch(Exception ignored) {}
        }
    }

    public final boolean hasTags() {
        return tags.size() > 0;
    }

    /**
     * Each pair of ids is treated as interchangeable: asking for either id returns the first id's
     * value if it is present, otherwise the second's.
     */
    public final String getString(int tag) {
        TagEntry te = null;
        switch(tag) {
        case 34855:
        case 41493:
            te = tags.get(34855);
            if(te == null) te = tags.get(41493);
            break;
        case 36867:
        case 306:
            te = tags.get(36867);
            if(te == null) te = tags.get(306);
            break;
        default:
            te = tags.get(tag);
        }
        return te == null ? null : te.stringValue;
    }

    /**
     * Expects the file pointer at the start of the file. It returns quietly if the first two bytes
     * are not the start-of-image marker, and stops at start-of-scan or end-of-image.
     */
    public final void readExif(final RandomAccessFile in, final boolean zeroLatLong) throws IOException {
        final byte[] buffer = new byte[8196];

        //Fetch SOI for JPEG
        in.readFully(buffer, 0, 6);
        if((buffer[0] & 0xff) != 0xff || (buffer[1] & 0xff) != 0xd8)
            return;

        // i: position of the next marker, end: count of valid bytes in buffer
        int i = 2, end = 6, b, k;
        // Each pass expects buffer[i] to be a 0xff marker byte. After the increment, i points at
        // the marker type, and the next two bytes are the big-endian segment length.
        while((buffer[i++] & 0xff) == 0xff) {
            b = buffer[i] & 0xff;

            switch(b) {
            case 0xd8: //SOI
                throw new IOException("ERROR:MET SOI before");
            case 0xda://SOS
            case 0xd9://EOI
                return;
            case 0xe1://EXIF
                // The segment length counts its own two bytes but not the two marker bytes, so any
                // value of 2 or less cannot hold a payload.
                b = readInt16(buffer, i+1, true);
                if(b <= 2)
                    throw new IOException("ERROR:Invalid EXIF length");
                // The last four bytes read were the marker and the length, so subtracting 4 gives
                // the marker's position. exifEnd then adds the 2 marker bytes and the length,
                // which covers the whole segment.
                exifStart = in.getFilePointer() - 4; //Sig EXIF start pos
                exifEnd = exifStart + 2 /* Sig EXIF length*/ + b;
                in.readFully(buffer, 0, 14);

                //Check Exif signature
                if(buffer[0] == 0x45 && buffer[1] == 0x78 && buffer[2] == 0x69 && buffer[3] == 0x66
                        && buffer[4] == 0x00 && buffer[5] == 0x00)
                {
                    // The 14-byte read leaves the pointer just past the 8-byte TIFF header, so
                    // subtracting 8 below gives the header's absolute position.
                    final boolean MM;
                    //Valid TIFF header?
                    if(buffer[6] == 0x4d && buffer[7] == 0x4d && buffer[8] == 0x00 && buffer[9] == 0x2a) {
                        //Big-endian
                        tiffBase = in.getFilePointer() - 8;
                        MM = true;
                    } else if(buffer[6] == 0x49 && buffer[7] == 0x49 && buffer[8] == 0x2a && buffer[9] == 0x00) {
                        //Little-endian
                        tiffBase = in.getFilePointer() - 8;
                        MM = false;
                    } else
                        throw new IOException("ERROR:Invalid TIFF header");

                    //Read the offset of first IFD
                    ifd0Offset = readInt32(buffer, 10, MM);
                    // The pointer already sits 8 bytes past tiffBase, so only the remainder is
                    // skipped. For example, an offset of 20 skips 12 bytes.
                    if(ifd0Offset > 8) //0x08
                        in.seek(in.getFilePointer() + (ifd0Offset - 8));
                    else if(ifd0Offset != 8) //0x08
                        throw new IOException("ERROR:Invalid IFD0 offset " + ifd0Offset);

                    //Read main IFD
                    readIfd(in, buffer, MM);
                    // The four bytes after IFD0's entries hold the next-IFD offset. They are read
                    // here, while the pointer is still in place, before any seek to a sub-IFD.
                    in.readFully(buffer, 0, 4); //To get the address of the next IFD
                    nextIfdOffset = readInt32(buffer, 0, MM);

                    // Read EXIF IFD if any
                    if(exifIfdOffset > 0) {
                        // Sub-IFD offsets are relative to the TIFF header. Errors while reading
                        // them are swallowed so that the IFD0 tags are kept.
                        in.seek(tiffBase + exifIfdOffset);
                        try {
                            readIfd(in, buffer, MM);
                        } catch(Exception e) {
                        }
                    }
                    // Read GPS IFD if any
                    if(gpsIfdOffset > 0) {
                        in.seek(tiffBase + gpsIfdOffset);
                        try {
                            readIfd(in, buffer, MM);
                        } catch(Exception e) {
                        }
                        // This must follow the GPS readIfd, because the coordinate positions come
                        // from the tags that call stored.
                        if(zeroLatLong) {
                            try {
                                zeroGpsCoordinates(in, MM);
                            } catch(Exception e) {
                            }
                        }
                    }
                }
                else if(zeroLatLong) {
                    //Zero all digit numbers for GPSLatitude and GPSLongitude
                    b = Math.min(buffer.length, Math.max(0, b - 16));
                    // The payload is the length minus 2 for the length field, minus the 14 bytes
                    // already read, capped at the buffer size. For example, a length of 1000 reads
                    // 984 bytes.
                    in.readFully(buffer, 0, b);

                    try {
                        final int[] offset = {0, -1};
                        offset[0] = indexOfBytes(buffer, gpsLatitudeMarker, b);
                        findValueRange(buffer, offset, b);
                        zeroDigits(in, buffer, offset);
                    } catch (Exception e) {}
                    try {
                        final int[] offset = {0, -1};
                        offset[0] = indexOfBytes(buffer, gpsLongitudeMarker, b);
                        findValueRange(buffer, offset, b);
                        zeroDigits(in, buffer, offset);
                    } catch (Exception e) {}
                }
                // Jumping to exifEnd skips any unread part of the segment. The next four bytes are
                // then the following marker and its length.
                in.seek(exifEnd);
                in.readFully(buffer, 0, 4);
                break; //Sig EXIF
            case 0xff://fills
                //Drop the leading 0xff and keep the remaining bytes
                for(k = 0; i < end; i++, k++)
                    buffer[k] = buffer[i];
                // After the extra 0xff is dropped, the buffer is topped up to four bytes so that a
                // marker and its length are available again.
                if(k < 4)
                    in.readFully(buffer, k, 4 - k);
                break;
            default://Skip other section
                // Skips the segment body, which is the length minus the two length bytes already
                // read.
                b = readInt16(buffer, i + 1, true);
                if(b <= 2)
                    throw new IOException("ERROR:Invalid type length");
                in.seek(in.getFilePointer() + (b - 2));
                in.readFully(buffer, 0, 4); //To get the Sig
                break;
            }
            // Every branch that stays in the loop leaves a fresh marker and length at
            // buffer[0..3].
            i = 0; end = 4;
        }
    }

    /**
     * Returns the index just past the first match of pattern among the first length bytes, or -1.
     * The first and last bytes are compared before the middle ones.
     */
    private final int indexOfBytes(final byte[] large, final byte[] pattern, final int length) {
        if(large == null || pattern == null)
            return -1;

        final int sz = pattern.length;
        int pos = -1, k, l = pattern.length - 1;

        // The test is strict, so a match ending exactly at length is not found.
        for(pos = 0; (pos + sz) < length; pos++) {
            if(large[pos] != pattern[0]
                    || large[pos + l] != pattern[l])
                continue;

            for(k = 1; k < l; k++) {
                if(large[pos + k] != pattern[k]) {
                    break;
                }
            }
            if(k < l)//Not same sequence
                continue;
            return pos + sz;
        }
        return -1;
    }

    //Range: [pair[0], pair[1])
    private final void findValueRange(final byte[] buffer, final int[] pair, final int length) {
        // Starting just past the marker, finds either an attribute value after an equals sign and
        // a quote, or element text between the two angle brackets. pair[1] is left at -1 when
        // neither form is found.
        if(buffer == null || pair == null || pair.length < 2 || pair[0] < 0)
            return;

        int i = pair[0];
        final int startChar = '>';
        final int endChar = '<';
        final int quote = '\"';
        int foundStart = 0, foundEnd = 0, found = 0;
        // Example: with =" then 12.5 then a closing quote, the equals sign sets found, the first
        // quote moves pair[0] past it, and the second quote sets pair[1]. With >12.5<, the opening
        // bracket sets pair[0] and the closing bracket sets pair[1].
        for(; i < length; i++) {
            switch(buffer[i]) {
            case startChar:
                if(found != 0)
                    break;
                pair[0] = (i + 1);
                foundStart++;
                break;
            case endChar:
                if(found != 0 || foundStart == 0)
                    break;
                pair[1] = i;
                return;
            case 0x3d://'='
                if(foundStart == 0)
                    found++;
                break;
            case quote:
                if(foundStart == 0 && found != 0) {
                    if(foundEnd != 0) {
                        pair[1] = i;
                        return;
                    }
                    foundEnd++;
                    pair[0] = (i + 1);
                }
                break;
            case 0x09:
            case 0x0a:
            case 0x0d:
            case 0x20: //skip
                break;
            // Any other character before a value has started ends the search with no range.
            default:
                if(found != 0 && foundEnd != 0)
                    break;
                if(foundStart != 0)
                    break;
                return;//Not acceptable char
            }
        }
    }

    /**
     * Replaces each digit from 1 to 9 in the range with 0, covering at most 126 bytes, and writes
     * the range back only if something changed. For example, 12.5 becomes 00.0.
     */
    private final void zeroDigits(final RandomAccessFile in, final byte[] buffer, final int[] pair) throws IOException {
        if(buffer == null || pair == null || pair.length < 2)
            return;

        int s = pair[0], b = pair[1];
        int sz  = Math.min(126, b - s);

        if(s <= -1 || b <= s)
            return;

        boolean found = false;
        for(int i = 0, k = s; i < sz; i++, k++) {
            // Bytes are signed, so any byte at or above 0x80 is negative and is skipped along with
            // everything else outside the digits.
            if(49 > buffer[k] || buffer[k] > 57)
                continue;
            found = true;
            buffer[k] = 0x30;
        }
        if(found) {
            //Buffer was read right after the 4 marker bytes and the 14 header bytes
            in.seek(exifStart + 4 + 14 + s);
            in.write(buffer, s, sz);
        }
    }

    /**
     * Byte patterns searched for in the segment payload; the value range is looked for right after
     * each match.
     */
    private static final byte[] gpsLatitudeMarker = {0x65, 0x78, 0x69, 0x66, 0x3a, 0x47, 0x50, 0x53, 0x4c, 0x61, 0x74, 0x69, 0x74, 0x75, 0x64, 0x65};
    private static final byte[] gpsLongitudeMarker = {0x65, 0x78, 0x69, 0x66, 0x3a, 0x47, 0x50, 0x53, 0x4c, 0x6f, 0x6e, 0x67, 0x69, 0x74, 0x75, 0x64, 0x65};

    // Number of Directory Entries
    private final void readIfd(final RandomAccessFile in, final byte[] buffer, final boolean MM) throws IOException {
        // Reads a two-byte entry count followed by 12-byte entries: tag, type, count and value
        // field. It expects the pointer at the start of the directory.
        in.readFully(buffer, 0, 2);
        final int items = readInt16(buffer, 0, MM);
        // Counts above 64 abandon the directory without reading its entries.
        if(items < 0 || items > 64) //Safe limit
            return;

        int i, tagId, count, dataType, valueField, byteLength;
        long dataOffset, position;
        boolean outOfLine;
        for(i = 0; i < items; i++) {
            in.readFully(buffer, 0, 12);
            tagId = readInt16(buffer, 0, MM);
            dataType = readInt16(buffer, 2, MM);
            count = readInt32(buffer, 4, MM);
            valueField = readInt32(buffer, 8, MM);

            // The entry is already fully read, so skipping it keeps the pointer aligned for the
            // next entry.
            if(count > 256) //Value too large
                continue; //So skip it

            // Only the listed ids are formatted. The two pointer tags just record a sub-IFD offset
            // for readExif, and every other id is skipped.
            switch(tagId) {
            case 0x0001: //1
            case 0x0002: //2
            case 0x0003: //3
            case 0x0004: //4
            case 0x010f: //271
            case 0x0110: //272
            case 0x0132: //306
            case 0x829a: //33434
            case 0x829d: //33437
            case 0x8827: //34855
            case 0x9003: //36867
            case 0xa215: //41493
                break;
            case 0x8769: //34665
                //Exif IFD
                exifIfdOffset = valueField;
                continue;
            case 0x8825: //34853
                //GPS IFD
                gpsIfdOffset = valueField;
                continue;
            default:
                continue;
            }

            // Types not listed give -1, which counts as inline; formatValue then returns null for
            // them.
            byteLength = TagEntry.valueByteLength(dataType, count);
            // If 'count * bytes per data type' is larger than 4, the value field is an offset

            outOfLine = byteLength > 4;
            // When the value is larger than 4 bytes, the value field is an offset from tiffBase.
            // The read is capped at the buffer length, and the pointer is restored so the entry
            // walk continues.
            if(outOfLine) {
                //Get the real address of value
                dataOffset = tiffBase + valueField;
                //Backup position and read the value
                position = in.getFilePointer();
                in.seek(dataOffset);
                in.readFully(buffer, 0, Math.min(byteLength, buffer.length));
                //Restore position
                in.seek(position);
            }
            else {
                //Move the inline value to the start of the buffer
                for(int k = 0; k < 4; k++) {
                    // Copies the four value-field bytes to the start of the buffer, because
                    // formatValue always reads from index 0.
                    buffer[k] = buffer[k + 8];
                }
                dataOffset = -1;
            }
            String str = formatValue(buffer, dataType, count, MM);
            if(!StringUtils.isBlank(str)) {
                tags.put(tagId, new TagEntry(tagId, dataType, count, dataOffset, str, outOfLine));
            }
        }
    }

    /**
     * Turns the raw value into text, with several values joined by commas. It returns null for
     * types it does not handle.
     */
    private final String formatValue(byte[] b, int dataType, int count, boolean mM) {
        String v = null;
        final StringBuilder sb = new StringBuilder();
        int i, k, sz = count - 1;
        switch(dataType) {
        case 1://BYTE
        case 7://UNDEFINED
            for(i = 0, k = 0; i < count; k++, i++) {
                // Java bytes are signed, so 0xC8 is appended as -56.
                sb.append(b[k]);
                if(i < sz) {
                    sb.append(',');
                }
            }
            return sb.toString();
        case 2://ASCII
            // Uses the platform default charset. Trimming also removes trailing NUL padding.
            return new String(b, 0, count).trim();
        case 3://SHORT
            for(i = 0, k = 0; i < count; k+=2, i++) {
                sb.append(readInt16(b, k, mM));
                if(i < sz) {
                    sb.append(',');
                }
            }
            return sb.toString();
        case 4://LONG
        case 9://SLONG
            for(i = 0, k = 0; i < count; k+=4, i++) {
                sb.append(readInt32(b, k, mM));
                if(i < sz) {
                    sb.append(',');
                }
            }
            return sb.toString();
        case 5://RATIONAL
        case 10://SRATIONAL
            // Each value is a numerator and denominator separated by a slash. For example, two
            // rationals give 1/2,3/4.
            for(i = 0, k = 0; i < count; k+=8, i++) {
                sb.append(readInt32(b, k, mM)).append('/');
                sb.append(readInt32(b, k+4, mM));
                if(i < sz) {
                    sb.append(',');
                }
            }
            return sb.toString();
        }
        return v;
    }

    /**
     * Writes three rationals of 0/1 (degrees, minutes, seconds) over the tag 2 and tag 4 values,
     * in the byte order the file uses.
     */
    private final void zeroGpsCoordinates(final RandomAccessFile in, final boolean bigEndian) throws IOException {
        final int zeroDegree = 0;
        final int oneDen = 1;
        byte[] buffer;
        if(bigEndian) {
            buffer = new byte[] {
                    zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, oneDen, //degrees 0/1
                    zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, oneDen, //minutes 0/1
                    zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, zeroDegree, oneDen //seconds 0/1
            };
        } else {
            // In little-endian order the low byte comes first, so the denominator 1 is stored as
            // 01 00 00 00.
            buffer = new byte[] {
                    zeroDegree, zeroDegree, zeroDegree, zeroDegree, oneDen, zeroDegree, zeroDegree, zeroDegree, //degrees 0/1
                    zeroDegree, zeroDegree, zeroDegree, zeroDegree, oneDen, zeroDegree, zeroDegree, zeroDegree, //minutes 0/1
                    zeroDegree, zeroDegree, zeroDegree, zeroDegree, oneDen, zeroDegree, zeroDegree, zeroDegree //seconds 0/1
            };
        }
        //GPSLatitude
        TagEntry te = tags.get(0x2);
        // Values stored inline have valueOffset -1, so they fail this test and are never written.
        if(te != null && exifStart < te.valueOffset && te.valueOffset < exifEnd) {
            in.seek(te.valueOffset);
            in.write(buffer, 0, buffer.length);
        }
        //GPSLongitude
        te = tags.get(0x4);
        if(te != null && exifStart < te.valueOffset && te.valueOffset < exifEnd) {
            in.seek(te.valueOffset);
            in.write(buffer, 0, buffer.length);
        }
    }

    /**
     * Example: bytes 01 02 give 258 in big-endian order and 513 in little-endian order.
     */
    private static int readInt16(byte[] b, int offset, final boolean bigEndian) {
        if(bigEndian) {
            //0x00+0x01
            return ((b[offset] & 0xff) << 8)
                    + (b[offset + 1] & 0xff);
        }
        return (b[offset] & 0xff) + ((b[offset + 1] & 0xff) << 8);
    }

    /**
     * The top byte shifted by 24 can make the result negative, for example when the bytes are FF
     * 00 00 00 in big-endian order.
     */
    private static int readInt32(byte[] b, int offset, final boolean bigEndian) {
        if(bigEndian) {
            //0x00+0x01+0x02+0x03
            return ((b[offset] & 0xff) << 24)
                    + ((b[offset + 1] & 0xff) << 16)
                    + ((b[offset + 2] & 0xff) << 8)
                    + (b[offset + 3] & 0xff);
        }
        return (b[offset] & 0xff)
                + ((b[offset + 1] & 0xff) << 8)
                + ((b[offset + 2] & 0xff) << 16)
                + ((b[offset + 3] & 0xff) << 24);
    }
}
