/*
 * Serializable pair holding a theme's name and its description.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class Theme implements Serializable {

    public String name;

    public String description;
}
