/*
 * Runnable base that carries one typed user object, set at construction or later, for a subclass's
 * run() to read.
 */
package com.garvira.comm.utils;

public abstract class SPRunnable<E> implements Runnable{

    protected E mUserObject;
    
    public SPRunnable(){
        this(null);
    }
    
    public SPRunnable(E userobj){
        mUserObject = userobj;
    }
    
    public E getUserObject(){
        return mUserObject;
    }
    
    public void setUserObject(E userobj){
        mUserObject = userobj;
    }
}
