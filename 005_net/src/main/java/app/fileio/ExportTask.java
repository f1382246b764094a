package app.fileio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import app.util.SessionController;
import net.belralia.client.AlertManager;
import net.belralia.platform.javame.MidletPlatform;

/**
 * Sends the phone's contacts, as vCards, to the server under the given file name.
 */
public final class ExportTask extends StreamTask {

  public ExportTask(String fileName, String address, String token, SessionController cb,
      AlertManager am, MidletPlatform platform) {
    super(9, -1L, address, token, cb, am);
    this.fileName = fileName;
  }

  protected final void openStream() throws Exception {
    PIM pim = PIM.getInstance();
    PIMList contacts = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
    ByteArrayOutputStream vcards = new ByteArrayOutputStream();
    for (Enumeration items = contacts.items(); items.hasMoreElements();) {
      pim.toSerialFormat((PIMItem) items.nextElement(), vcards, "UTF-8", "VCARD/2.1");
    }
    contacts.close();
    totalSize = vcards.size();
    computeChunkCount();
    source = new ByteArrayInputStream(vcards.toByteArray());
  }
}
