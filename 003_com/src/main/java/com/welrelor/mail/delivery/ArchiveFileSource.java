/*
 * Tags a file as an archive source; the path is stored unchanged by FileSource.
 */
package com.welrelor.mail.delivery;

import java.io.File;

class ArchiveFileSource extends FileSource{

/** File Constructors ******************************************************* */
ArchiveFileSource(File path){
    super(path);
}

}
