/*
 * Scans a string once and reports each key/value pair to the callback, in order, when that entry's
 * separator or the end of the text is reached.
 */
package com.selmevan.finder.util;

/**
 * {@code PathSplitter} splits a string into key/value pairs, using one character between a key and its value
 * and another character between entries.
 *
 */
public final class PathSplitter {
    private final PathCallback listener;
    public PathSplitter(PathCallback listener) {
        this.listener=listener;
    }
    /**
     * Keys and values are trimmed. With '=' and ';', "a = 1; b=2" yields (a,1) then (b,2). "x;a=1"
     * drops x, because an entry with no key separator never reports. "a=;b=2" reports (a,null).
     */
    public final void parsePairs(String text, char keySeparator, char entrySeparator) {
        if(text==null||listener==null) return;
        int length=text.length();
        int start=0, index=0;
        char ch;
        String key=null, value;
        while(index<length) {
            ch=text.charAt(index);
            if(ch==entrySeparator) {
                if(start<index) {
                    value=text.substring(start,index).trim();
                } else value=null;
                index+=1;
                start=index;
                if(key!=null) {
                    listener.onPair(key,value);
                    key=null;
                }
            } else {
                // A second key separator in one entry replaces the key, so "a=b=c" reports (b,c).
                if(ch==keySeparator) {
                    if(start<index) {
                        key=text.substring(start,index).trim();
                    } else key=null;
                    index+=1;
                    start=index;
                } else index+=1;
            }
        }
        // A final entry reports only if text remains after the last separator, so a trailing "a="
        // is dropped, unlike "a=;".
        if(start<length) {
            value=text.substring(start,length).trim();
            if(key!=null) listener.onPair(key,value);
        }
    }
    public interface PathCallback{
        void onPair(String name, String path);
    }
}
