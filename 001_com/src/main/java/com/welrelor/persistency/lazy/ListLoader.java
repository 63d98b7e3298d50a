/*
 * Loads the children linked to an owner as a list.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;

import java.util.List;

public interface ListLoader {
	List loadList(PersistentObject owner) throws Exception;
}
