package com.welrelor.freedom.patch;

public interface DbSchemaPatch extends ContextPatch {
}
