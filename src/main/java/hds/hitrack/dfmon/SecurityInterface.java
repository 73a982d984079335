package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/** An entry of the secret store (SecurityList); field 0 is its name and list key. */
interface SecurityInterface {
  int type();
  String field(int fieldId);
  long fieldNum(int fieldId);
  void store(RandomAccessFile io) throws IOException;
  String detailHTML();
  boolean processForm(HTTPService req);
}
