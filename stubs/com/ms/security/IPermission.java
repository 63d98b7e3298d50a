/*
 * Stand-in for the Microsoft Java VM security API (com.ms.security), which no package registry
 * serves and no current VM has. Only the members that the class loaders in
 * com.welrelor.util.loader call.
 */
package com.ms.security;

/** A permission of one kind, with its settings. */
public interface IPermission {
}
