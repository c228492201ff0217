/* Stand-in for the tern framework (com.norsato.tern), which no registry serves: only what norsato-web calls. */
package com.norsato.tern.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/** 存储的实体（文件） */
public interface Entity {
  String getType();

  long length();

  String getName();

  void download(OutputStream out) throws IOException;

  String getToken();

  Date getLastupdate();
}
