/*
 * An empty package-private interface that declares no members.
 */
package com.welrelor.freedom.web;

interface MarkerInterface
{
}
