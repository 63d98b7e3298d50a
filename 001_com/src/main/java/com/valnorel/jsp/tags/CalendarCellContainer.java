/*
 * A TreeNode labeled "CellContainer" that carries an ExtendedEvent and the integers lenght, deepth
 * and width, with width starting at 0.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.TreeNode;

public class CalendarCellContainer extends TreeNode {

	CalendarCellContainer(int l, int d, ExtendedEvent event) {
		super("CellContainer");
		this.event = event;
		this.lenght = l;
		this.deepth = d;
		this.width = 0;
	}

	// custom fields
	ExtendedEvent event;

	int width;

	int deepth;

	int lenght;

}
