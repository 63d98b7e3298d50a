package com.welrelor.freedom.web;

/**
 * Holder for the parameters of a listing request.
 */
public class ListingParams
{
    public int    pageStart;
    public int    pageCount;
    public String name;
    public String path;
    public String label;
    public String description;
    public String owner;

}
