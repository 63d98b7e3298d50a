package com.welrelor.util.remote;

public interface ServiceHost 
{
  public abstract void register(String name, Service service);
  public abstract void close();
}
