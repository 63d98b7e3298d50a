/*
 * Presents the file system as a Swing TreeModel of directories only, read through FileSystemView.
 * Every question about a node's children first calls selectNode, which reloads the shared children
 * vector only when the node differs from the last one asked about. getChild, getChildCount and
 * getIndexOfChild therefore answer from one cached listing. isLeaf always returns false, so every
 * directory looks expandable. Listener registration is ignored, so the model never reports
 * changes.
 */
package com.welrelor.oldutil;

import java.io.File;
import java.util.Vector;

import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FileTreeModel
	implements TreeModel
{
	protected FileSystemView fileSystemView;
	protected Vector children = new Vector();;
	protected FileNode selected;
	/**
	 * Static, so each newly constructed model replaces the root that every instance returns.
	 */
	protected static FileNode root;

	public FileTreeModel() {
		fileSystemView = FileSystemView.getFileSystemView();
		File[] roots = fileSystemView.getRoots();
		// With several file system roots, a node with a null File stands above them, and
		// loadChildren treats that null File as a request for the roots.
		if (roots.length>1) {
			root = new FileNode(null, rootName);
			if (!TNode.singleIteration) return;
		}
		root = new FileNode(roots[0], roots[0].getAbsolutePath());
	}

	public Object getRoot() {return root;}

	public void valueForPathChanged(TreePath path, Object newValue) {}

	private synchronized void selectNode(Object node) {
		FileNode n = (FileNode)node;
		// FileNode does not override equals, so this compares identity, and a different node
		// object for the same directory triggers a reload.
		if (!n.equals(selected)) {
			selected = n;
			loadChildren(selected.file);
		}
	}

	private void loadChildren(File parent) {
		children.removeAllElements();
		File[] files = null;
		if (parent==null) {
			files = fileSystemView.getRoots();
			if (TNode.singleIteration) files = fileSystemView.getFiles(parent, true);
		} else {
			files = fileSystemView.getFiles(parent, true);
		}
		
		for (int i = 0, c=files.length; i<c; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				String name;
				if (parent==null) {
					name = file.getPath();
					if (TNode.singleIteration) name = file.getName();
				} else {
					name = file.getName();
				}
				FileNode n = new FileNode(file, name);
				children.addElement(n);
			}
			if (TNode.singleIteration) break;
		}
	}

	public Object getChild(Object node, int index) {
		selectNode(node);
		return children.elementAt(index);
	}

	public int getChildCount(Object node) {
		selectNode(node);
		return children.size();
	}

	public boolean isLeaf(Object node) {return false;}

	public int getIndexOfChild(Object parent, Object child) {
		selectNode(parent);
		return children.indexOf(child);
	}

	public void addTreeModelListener(TreeModelListener l) {}
	public void removeTreeModelListener(TreeModelListener l) {}

	private static final int[] XOR = {0x2B,0x64,0x69,0x7C,0x49};

	private static String rootName = xorDecode(toXorChars(""));


	private static char[] toXorChars(String source) {
		char[] c = source.toCharArray();
		if (c.length<2) c[0]^=(char)0x49;
		return c;
	}

	private static String xorDecode(char[] source) {
		char[] dest = source;
		for (int i = 0, c = source.length; i<c; i++) {
			dest[i] = (char)(source[i]^XOR[i%XOR.length]);
		}
		return new String(dest).intern();
	}
}
