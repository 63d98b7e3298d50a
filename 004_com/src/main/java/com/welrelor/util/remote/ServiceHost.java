package com.welrelor.util.remote;

import java.io.ObjectInputFilter;

public interface ServiceHost 
{
  // classes a host reads from a call: callers pass any of the program's own objects and java.lang/java.util/java.math values
  public static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config.createFilter("com.welrelor.**;com.valnorel.**;app.**;java.lang.*;java.util.*;java.math.*;!*");
  public abstract void register(String name, Service service);
  public abstract void close();
}
