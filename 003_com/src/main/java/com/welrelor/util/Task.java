package com.welrelor.util;

public interface Task {

	public abstract void execute() throws Exception;
}
