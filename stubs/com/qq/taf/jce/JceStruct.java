// Stand-in for Tencent TAF JCE's JceStruct: a struct that writes and reads its own tagged fields.
package com.qq.taf.jce;

public abstract class JceStruct {
    public abstract void writeTo(JceOutputStream output);
    public abstract void readFrom(JceInputStream input);
}
