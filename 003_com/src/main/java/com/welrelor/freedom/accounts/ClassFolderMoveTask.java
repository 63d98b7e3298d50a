/*
 * Holds an owner account and two folders, and on execute calls FileUtils.renameOrThrow with
 * newFolder first and currentFolder second. UserAccount.moveFilesToClass builds it with the folder
 * it renamed to first and the original location second.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.util.FileUtils;
import com.welrelor.util.Task;

import java.io.File;
import java.io.IOException;

class ClassFolderMoveTask implements Task {
  final File newFolder;
  final File currentFolder;
  final UserAccount owner;

  ClassFolderMoveTask(UserAccount owner, File newFolder, File currentFolder) throws IOException {
    super();
    this.owner = owner;
    this.newFolder = newFolder;
    this.currentFolder = currentFolder;
  }
  public void execute() throws Exception {
    FileUtils.renameOrThrow(newFolder, currentFolder);
  }
}
