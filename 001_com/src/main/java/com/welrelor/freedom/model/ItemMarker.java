package com.welrelor.freedom.model;

//marker interface
public interface ItemMarker
{

}
