/*
 * Plain holder for one app comment: the app id, time, user name, text and star count.
 */
package com.garvira.sportal.entry;

/**
 * APP评论信息
 *
 */
public class SPAppCommentInfo {
    public int appid;
    public long time;
    public String username;
    public String msg;
    public int stars;
}
