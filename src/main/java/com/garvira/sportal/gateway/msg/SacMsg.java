/*
 * Reads and writes gateway frames in a ByteBuffer: an 8-byte header of tag and payload length,
 * then ints and length-prefixed strings padded to 4 bytes. Writers call setTag, beginBuild, the
 * put methods, then finishBuild. Readers call the get methods in the same order the fields were
 * written. Ints use the buffer's byte order, which is big-endian unless the caller changed it.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.sportal.entry.SPUserInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * SacMsg
 */
public class SacMsg
{
    private static final byte[] ALIGN_BYTES = { 0, 0, 0, 0 };
    
    public static SacMsg wrap(ByteBuffer buf) { return new SacMsg(buf); }
    public static SacMsg wrap(byte[] buf) { return new SacMsg(ByteBuffer.wrap(buf)); }
    
    private int _tag;
    private ByteBuffer _buf;
    
    public SacMsg() { this(null); }
    
    private SacMsg(ByteBuffer buffer)
    {
        // A fresh buffer holds 16 KiB; a larger message makes the put calls throw
        // BufferOverflowException.
        _buf = (null == buffer ? ByteBuffer.allocate(16 * 1024) : buffer); 
    }
    
    public ByteBuffer buffer() { return _buf; }
    
    public SacMsg beginBuild()
    {
        _buf.clear().position(8);
        return this;
    }
    
    public ByteBuffer finishBuild()
    {
        // Example: after putStr("abc") the position is 16, so len is 8 (4-byte length, 3 bytes, 1
        // pad byte). flip then sets the limit to 16 before the header is written at 0.
        int len = _buf.position() - 8;
        
        _buf.flip();
        _buf.putInt(_tag).putInt(len).position(0);
        return _buf;
    }
    
    // setup
    public SacMsg setTag(int tag)
    {
        this._tag = tag;
        return this;
    }
    
    // put string data
    public SacMsg putStr(String str)
    {
        byte[] bytes = null;
        
        if (null != str)
        {
            try
            {
                bytes = str.getBytes("UTF-8");
            }
            catch(Exception ex)
            {
                bytes = str.getBytes();
            }
        }
        else
            bytes = new byte[0];
        
        _buf.putInt(bytes.length);
        _buf.put(bytes);
        
        int align = bytes.length % 4;
        if (0 != align)
            _buf.put(ALIGN_BYTES, 0, 4 - align);
        return this;
    }
    
    public SacMsg putInt(int i)
    {
        _buf.putInt(i);
        return this;
    }
    
    // a missing ticket is sent as 32 zero bytes
    public SacMsg putTicket(byte[] ticket)
    {
        _buf.put(null != ticket ? ticket : new byte[SPUserInfo.TICKET_LEN]);
        return this;
    }
    
    // get string data
    public String getStr()
    {
        int len = getInt();
        // A negative or oversized length is rejected before the byte array is allocated.
        if (len < 0 || len > _buf.remaining())
            throw new BufferUnderflowException();
        byte[] bytes = new byte[len];
        _buf.get(bytes);
        
        int align = len % 4;
        if (0 != align)
            _buf.position(_buf.position() + 4 - align);
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch(Exception ex)
        {
            return new String(bytes);
        }
    }
    
    public int getInt()
    {
        // With fewer than four bytes left it returns 0 without moving, so getStr then yields an
        // empty string.
        return (_buf.position() <= (_buf.limit() - 4)) ? _buf.getInt() : 0;
    }
    
    public byte[] getTicket()
    {
        byte[] ticket = new byte[SPUserInfo.TICKET_LEN];
        _buf.get(ticket);
        return ticket;
    }
}
