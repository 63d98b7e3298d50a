/*
 * Tags a file as a spool source; the path is stored unchanged by FileSource.
 */
package com.welrelor.mail.delivery;

import java.io.File;

class SpoolFileSource extends FileSource{

/** File Constructors ******************************************************* */
SpoolFileSource(File path){
    super(path);
}

}
