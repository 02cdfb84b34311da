/*
 * Plain holder for certificate fields, filled by callers and printed through toString.
 */
package com.garvira.comm.entry;

public 
class SPX509Info
{
    public String key_serial = "";
    public String pem  = "";   
    public int    version    = 0;
    public long   notBefore  = 0;
    public long   notAfter   = 0;
    public String signature  = "";
    public String subject    = "";
    public String subject_cn = "";
    public String issuer     = "";
    public String sn         = "";

    @Override
    public 
    String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Builds a one-line summary for logs, with the fields in a fixed order; pem and subject_cn
        // are left out, so the PEM text never reaches the output.
        sb.append  ("SPX509Info[")
        .append    ("key_serial=").append(key_serial)
        .append   (",version=").append(version)
        .append   (", signagure=").append (signature)
        .append   (", notBefore=").append (notBefore)
        .append   (", notAfter=").append (notAfter)
        .append   (", sn=").append (sn)
        .append   (", subject=").append (subject)
        .append   (", issuer=").append (issuer).append ("]");
        return sb.toString();
    }
}
