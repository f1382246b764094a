/*
 * Builds a form description from a TextRecord. parse decodes each raw packet and turns every
 * TaggedTextPacket into a MenuItem, choosing one of four factories by the packet's secure and
 * checkable flags, then appends it with addField. The screen classes read the public fields
 * directly. fields is sized to the full packet count, so slots past the last tagged packet stay
 * null.
 */
package app.render;

import net.belralia.client.TextRecord;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TaggedTextPacket;

public class FormSpec {
   public String title;
   public String backLabel;
   public String okLabel;
   public String message;
   public int fieldCount;
   public MenuItem[] fields;
   public boolean secure;
   /**
    * Index of the most recently filled slot; -1 means nothing has been added yet.
    */
   private int lastIndex = -1;

   public static FormSpec parse(TextRecord record) {
      // The arguments follow the constructor's order, so the OK label is "Ok" and the back label
      // is "Back"; fieldCount counts every packet, tagged or not.
      FormSpec spec = new FormSpec(record.title, "Ok", "Back", record.getPackets().length, record.caption);
      PUPRawPacket[] packets = record.getPackets();

      for (int i = 0; i < packets.length; ++i) {
         try {
            PUPPacket packet = packets[i].decode();
            if (packet != null && packet instanceof TaggedTextPacket) {
               TaggedTextPacket tagged = (TaggedTextPacket)packet;
               // A single secure packet is enough to mark the whole form secure.
               if (tagged.secure) {
                  spec.secure = true;
                  if (tagged.checkable) {
                     spec.addField(MenuItem.createBoldCheckable(tagged.label, tagged.code, tagged.description, tagged.checked));
                  } else {
                     spec.addField(MenuItem.createBold(tagged.label, tagged.code, tagged.description, tagged.checked));
                  }
               } else if (tagged.checkable) {
                  spec.addField(MenuItem.createCheckable(tagged.label, tagged.code, tagged.description, tagged.checked));
               } else {
                  spec.addField(MenuItem.createPlain(tagged.label, tagged.code, tagged.description, tagged.checked));
               }
            }
         } catch (Exception e) {
            throw e;
         }
      }

      return spec;
   }

   private FormSpec() {
   }

   private FormSpec(String title, String okLabel, String backLabel, int fieldCount, String message) {
      this.title = title;
      this.backLabel = backLabel;
      this.okLabel = okLabel;
      this.fieldCount = fieldCount;
      this.message = message;
      this.fields = new MenuItem[this.fieldCount];
      this.secure = false;
   }

   public final boolean hasMessage() {
      return this.message != null;
   }

   /**
    * Pre-increments the cursor, so the first call fills slot 0. Once the array is full, the field
    * is dropped and false is returned: with fieldCount 2, the third call leaves lastIndex at 2 and
    * stores nothing.
    */
   private boolean addField(MenuItem field) {
      boolean added = false;
      ++this.lastIndex;
      if (this.lastIndex < this.fieldCount) {
         this.fields[this.lastIndex] = field;
         added = true;
      }

      return added;
   }
}
