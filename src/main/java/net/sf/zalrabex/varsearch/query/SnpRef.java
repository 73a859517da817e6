package net.sf.zalrabex.varsearch.query;

/**
    Marker interface for the identifier of a SNP, used as the key for collected documents.
**/
public interface SnpRef {

}
