package com.garvira.comm.utils;

import java.net.URL;

public class SPUriUtil {

    // null when the text is no URL; a bare "host:port" is read as https
    public static URL parseURL(String url) {
        try {
            String text = SPStringUtil.opt(url);
            return new URL(text.contains("://") ? text : "https://" + text);
        } catch (Exception ex) {
            return null;
        }
    }
}
