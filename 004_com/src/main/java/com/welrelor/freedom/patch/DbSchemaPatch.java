package com.welrelor.freedom.patch;

public interface DbSchemaPatch extends Patch {
}
