package com.garvira.sportal.entry;

/**
 * 空消息回应，仅返回错误码及错误消息
 * 
 *
 */
public class SPMsgRspEmpty extends SPMsgRsp<Object> {

}
