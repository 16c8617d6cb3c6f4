/*
 * Writes a plain-text report of the collected files, optionally with CRC32, MD5 and SHA-1 sums and
 * a hex dump of each file's first 32 bytes. onFile only collects the files. finish sorts them by
 * path and streams each through writeFileInfo into one UTF-8 file with CRLF line breaks.
 * onFinished then offers the report for sharing or opening on the UI thread, unless finish
 * recorded a failure. HexBuffer keeps the leading bytes and formats them in lines of 16.
 */
package com.selmevan.finder.export;

import com.selmevan.finder.AppConfig;
import com.selmevan.finder.MainActivity;
import com.selmevan.finder.comparator.PathComparator;
import com.selmevan.finder.data.file.SizedFile;
import com.selmevan.finder.filter2.EntryFilter;
import com.selmevan.finder.util.FileShareHelper;
import com.selmevan.finder.util.HashUtil;
import com.selmevan.finder.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.CRC32;

/**
 * Write the information list of the given file to the specified file
 */
public final class ReportWriter extends FileScanner {
    private final File outFile;
    private final boolean withCrc, withMd5, withSha1, withHexDump;
    private final ArrayList<SizedFile> entries = new ArrayList<>(2);
    /**
     * Set by finish on a write, flush or close error and read by onFinished; volatile so that read
     * sees the write.
     */
    private volatile boolean failed;

    public ReportWriter(SizedFile[] files, File outFile,
            boolean crc,boolean md5,boolean sha1, boolean hex, boolean deep) {
        super(files, null, false, deep);

        this.outFile = outFile;
        this.withCrc =crc;
        this.withMd5 =md5;
        this.withSha1=sha1;
        this.withHexDump =hex;
    }

    @Override
    protected final void onFinished(final MainActivity act, Exception ex) {
        // There is nothing to share when the target is missing or is a directory.
        if(act==null || outFile==null || outFile.isDirectory()) {
            return;
        }
        act.dismissNotificationsDelayed();
        // Notifications are dismissed even when sharing is skipped for a paused activity or a
        // failed write.
        if(act.isPaused() || failed) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                FileShareHelper.showShareOrOpen(
                    act,
                    101,
                    outFile,
                    "text/plain",
                    null
                );
            }
        });
    }

    @Override
    protected final void onFile(HashMap<SizedFile,SizedFile> repeated, EntryFilter filter, SizedFile f, String dir, String name) {
        if(f==null) {
            return;
        }
        entries.add(f);
        AppConfig.matchCount++;
    }

    @Override
    protected final void finish() {
        BufferedWriter w = null;
        try {
            // Sorting by path gives the report a fixed order whatever the scan order was.
            Collections.sort(entries,new PathComparator());
            w = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(outFile), "UTF-8"));
            // Each checksum object is made once and reused for all files; writeFileInfo resets
            // them per file.
            CRC32 crc = withCrc ? new CRC32() : null;
            MessageDigest md5 =withMd5 ?HashUtil.newDigest("MD5") : null;
            MessageDigest sha1=withSha1?HashUtil.newDigest("SHA-1"):null;
            // A capacity of 32 dumps at most the first 32 bytes of each file, i.e. up to two lines
            // of 16.
            HexBuffer hex = withHexDump?new HexBuffer(32):null;
            byte[] buf=new byte[1024*10];
            SizedFile f;int i,j;
            for(i=0,j=entries.size();i<j;++i) {
                if(cancelled) {
                    // Returning here still runs the finally block, so the partial report is
                    // flushed and closed, and failed stays false, so onFinished still offers it.
                    return;
                }
                f=entries.get(i);
                if(f==null) {
                    continue;
                }
                AppConfig.currentPath=f.getPath();
                ++AppConfig.processedCount;
                writeFileInfo(f,w,crc,md5,sha1,hex,buf);
            }
        } catch(Exception e) {
            // Sorting, opening or writer errors mark the report failed so it is not shared;
            // per-file errors are caught inside writeFileInfo and never reach here.
            failed = true;
        } finally {
            // Flush and close are tried separately, so a flush error still lets the stream close.
            try {
                if(w!=null) {
                    w.flush();
                }
            } catch(Exception e) {
                failed = true;
            }
            try {
                if(w!=null) {
                    w.close();
                }
            } catch(Exception e) {
                failed = true;
            }
        }
    }

    private final void writeFileInfo(File f, Writer wr,
            CRC32 crc, MessageDigest md5, MessageDigest sha1,
            HexBuffer hex, byte[] buf) {
        FileInputStream in=null;
        try {
            int actual;
            in=new FileInputStream(f);
            // Resets are needed because an earlier file may have thrown mid-read and left partial
            // state, and CRC32.getValue does not reset on its own.
            if(crc!=null) {
                crc.reset();
            }
            if(md5!=null) {
                md5.reset();
            }
            if(sha1!=null) {
                sha1.reset();
            }
            if(hex!=null) {
                hex.reset();
            }
            // One pass over the file feeds every enabled sum and the dump.
            while((actual = in.read(buf, 0, buf.length)) != -1) {
                if(crc!=null) {
                    crc.update(buf,0,actual);
                }
                if(md5!=null) {
                    md5.update(buf,0,actual);
                }
                if(sha1!=null) {
                    sha1.update(buf,0,actual);
                }
                if(hex!=null) {
                    hex.append2(buf,actual);
                }
            }
            // Nothing is written until the whole file has been read, so a read error leaves no
            // partial entry; any exception here, including from the writer, is swallowed so one
            // file never stops the report.
            wr.write(f.getPath());
            wr.write("\r\n");
            if(crc!=null) {
                wr.write("CRC32    : ");
                wr.write(StringUtils.longToHex(crc.getValue()));
                wr.write("\r\n");
            }
            if(md5!=null) {
                wr.write("MD5      : ");
                wr.write(StringUtils.bytesToHex( md5.digest()));
                wr.write("\r\n");
            }
            if(sha1!=null) {
                wr.write("SHA1     : ");
                wr.write(StringUtils.bytesToHex(sha1.digest()));
                wr.write("\r\n");
            }
            if(hex!=null) {
                wr.write(hex.dumpHex("HEAD "));
                wr.write("\r\n");
            }
            // Each entry ends with two blank lines after its last field.
            wr.write("\r\n\r\n");
        } catch(Exception e) {
            // ignore (such as file not found exception)
        } finally {
            try {
                if(in!=null) {
                    in.close();
                }
            } catch(Exception e) {
                // empty
            }
        }
    }

    // variable length head
    private final class HexBuffer {
        private final byte[] data;
        private int length;
        public HexBuffer(int len) {
            // Capacity is clamped to 16..1024; the 32 used here passes unchanged.
            if(len<16) {
                len=16;
            } else if(len>1024) {
                len=1024;
            }
            data=new byte[len];
            length=0;
        }

        public final String dumpHex(String pre) {
            StringBuilder buf=new StringBuilder();
            final int byteCount=16;
            // Example with 20 bytes: lines is 1 and rest 4, giving HEAD 0000: with 16 bytes, then
            // HEAD 0016: with 4; offsets are decimal, zero-padded to four digits.
            int lines=length/byteCount;
            int rest=length%byteCount;
            int last=lines-1;
            int j,k;
            for(j=0;j<lines;++j) {
                k=byteCount*j;
                buf
                    .append(null==pre?"":pre)
                    .append(
                        k<10?"000":k<100?"00":
                        k<1000?"0":""
                    ).append(k)
                    .append(": ")
                    .append(StringUtils.toHexLine(data,k,byteCount))
                ;
                // CRLF goes only between lines, never after the last one.
                if(j<last || rest>0) {
                    buf.append("\r\n");
                }
            }
            // A tail line covers leftover bytes, or is written once with no bytes when the buffer
            // is empty, so the dump always has at least the prefix and offset.
            if(rest>0 || j==0) {
                k=byteCount*j;
                buf
                    .append(null==pre?"":pre)
                    .append(
                        k<10?"000":k<100?"00":
                        k<1000?"0":""
                    ).append(k)
                    .append(": ")
                    .append(StringUtils.toHexLine(data,k,rest))
                ;
            }
            return buf.toString();
        }

        public final void reset() {
            this.length=0;
        }

        public final void append2(byte[] buf, int len) {
            // Once the buffer is full, later chunks are ignored, as are invalid lengths.
            if(buf==null || len<0 || len>buf.length
                    || length>=data.length) {
                return;
            }
            int tmp=data.length-length;
            // Only the free space is copied, e.g. a 10240-byte first chunk copies 32 bytes and
            // fills the buffer.
            if(tmp<len) {
                len=tmp;
            }
            System.arraycopy(buf,0,data,length,len);
            length+=len;
        }
    }
}
