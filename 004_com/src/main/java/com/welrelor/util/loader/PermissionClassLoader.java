package com.welrelor.util.loader;

import com.ms.security.PermissionDataSet;
import com.ms.security.PermissionID;
import com.ms.security.PermissionSet;
import com.ms.security.permissions.FileIOPermission;
import com.ms.security.permissions.NetIOPermission;
import com.ms.security.permissions.PropertyPermission;
import com.ms.security.permissions.ReflectionPermission;
import com.ms.security.permissions.ThreadPermission;
import com.ms.security.permissions.UIPermission;

import java.net.URL;

public class PermissionClassLoader extends SandboxClassLoader {
	private PermissionSet permissions;
	private URL codebase;
	
	public PermissionClassLoader(ClassSource classSource, URL invokedFrom) {
		super(classSource);
		codebase = invokedFrom;
		permissions = buildPermissions().toPermissionSet();
	}
	
	protected Class defineClassFromBytes(String name, byte[] data, int offset, int len) throws Exception {
		return defineClass(name, data, offset, len, permissions, null);
	}
	
	private PermissionDataSet buildPermissions() {
		PermissionDataSet pdSet = new PermissionDataSet();
		PropertyPermission pProp = new PropertyPermission();
		pProp.addAllowedSuffix(allowedSuffix);
		pdSet.add(PermissionID.PROPERTY, pProp);
		ReflectionPermission prm = new ReflectionPermission();
		prm.setAllowedPublicAccess(7);
		prm.setAllowedDeclaredAccess(0x00000001);
		pdSet.add(PermissionID.REFLECTION, prm);
		UIPermission pUi = new UIPermission();
		pUi.setTopLevelWindowCreationAllowed(true);
		pdSet.add(PermissionID.UI, pUi);
		FileIOPermission pFileIO = new FileIOPermission();
		pFileIO.setCanReadFromFileURLCodebase(true);
		pdSet.add(PermissionID.FILEIO, pFileIO);
		NetIOPermission pNetIO = new NetIOPermission();
		pNetIO.addHost(3, codebase.getHost());
		pdSet.add(PermissionID.NETIO, pNetIO);
		ThreadPermission pThread = new ThreadPermission();
		pThread.setUnrestrictedThreadAccess(true);
		pThread.setUnrestrictedThreadGroupAccess(true);
		pdSet.add(PermissionID.THREAD, pThread);
		return pdSet;
	}
	
	private static char[] stringToChars(String input) {
		char ret[] = input.toCharArray();
		if (ret.length < 2)
			ret[0] ^= 91;
		return ret;
	}
	
	private static String decryptString(char str[]) {
		for (int i = 0, len = str.length; i < len; i++) {
			switch (i % 5) {
			case 0:
				str[i] ^= 'x';
				break;
			case 1:
				str[i] ^= '2';
				break;
			case 2:
				str[i] ^= 'i';
				break;
			case 3:
				str[i] ^= 25;
				break;
			default:
				str[i] ^= '[';
				break;
			}
		}
		return new String(str).intern();
	}
	
	private static String allowedSuffix = decryptString(stringToChars(""));
}
