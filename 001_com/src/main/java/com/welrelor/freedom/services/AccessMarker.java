/*
 * Empty type that package classes take as an extra, unused constructor argument.
 */
package com.welrelor.freedom.services;

interface AccessMarker {
}
