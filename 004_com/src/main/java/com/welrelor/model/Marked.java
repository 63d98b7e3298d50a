package com.welrelor.model;

/**
 * Entity subclass that adds nothing beyond the inherited label and enabled flag.
 */
public class Marked extends Entity {
}
