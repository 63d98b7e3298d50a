/*
 * Tags a file as a temporary source, stored through FileSource.
 */
package com.welrelor.mail.delivery;

import java.io.File;

class TempFileSource extends FileSource{

/** File Constructors ******************************************************* */
TempFileSource(File path){
    super(path);
}

}
