/*
 * One entry of the server's download queue, built from the tab-separated key=value lines of an
 * XQLIST reply, with each line adding a QlistItemPart. Items are serialized into the saved queue
 * file, so their fields form that file's format. The filename and size setters save the whole
 * queue through AldaTor.saveQueue, but only when the value actually changes.
 */
package aldator;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class QlistItem implements Serializable {
    /** Kept as it was computed for this class, so saved queues still load */
    private static final long serialVersionUID = -1172349029807337723L;
    /**
     * filename and size are never set from server lines; null means not set yet.
     */
    private String filename =           null;
    private Long size =                 null;
    public String id  =                 null;
    public String status =              null;
    public Vector parts =               null;
    
    public QlistItem() {
    }
    
    public QlistItem(String response) {
        add(response);
    }
    
    /**
     * Returns this item, or a new item when the line carries a different id. Fields without "="
     * are skipped; a value may hold "=" itself. status is kept from the first line only.
     */
    public QlistItem add(String response) {
        String[] toks;
        String[] vals;
        QlistItemPart part =    null;
        QlistItem item =        this;
        
        // A part is appended for every line, even one without part fields.
        part = new QlistItemPart();
        toks = response.split("\t");
        for (int i = 0; i < toks.length; i++) {
            vals = toks[i].split("=", 2);
            if (vals.length != 2) continue;
            if (vals[0].equals("id")) {
                // A status field that comes before the id in the same line lands on the old item.
                // Example: on an item with id "a", the line "id=b\tpart=1" returns a new item "b"
                // holding that part.
                if (item.id != null && !item.id.equals(vals[1])) item = new QlistItem();
                item.id = vals[1];
            } else if (vals[0].equals("status")) {
                if (item.status == null) item.status=vals[1];
            } else if (vals[0].equals("group")) {
                part.group = vals[1];
            } else if (vals[0].equals("subject")) {
                part.subject = vals[1];
            } else if (vals[0].equals("item")) {
                try {
                    // Unparsable numbers become -1, so the caller can tell them from absent
                    // fields, which stay 0.
                    part.item = Integer.parseInt(vals[1]);
                } catch (NumberFormatException ex) {
                    part.item = -1;
                }
            } else if (vals[0].equals("size")) {
                try {
                    part.bytes = Long.parseLong(vals[1]);
                } catch (NumberFormatException ex) {
                    part.bytes = -1;
                }
            } else if (vals[0].equals("part")) {
                try {
                    part.number = Integer.parseInt(vals[1]);
                } catch (NumberFormatException ex) {
                    part.number = -1;
                }
            } else if (vals[0].equals("date")) {
                try {
                    // The value must fit in an int and is read as seconds. Anything else gives
                    // Date(0).
                    part.date = new Date(Integer.parseInt(vals[1]) * 1000L);
                } catch (NumberFormatException ex) {
                    part.date = new Date(0);
                }
            }
        }
        if (item.parts == null) item.parts = new Vector();
        item.parts.add(part);
        return item;
    }
    
    public void setFilename(String _filename) {
        // Skipping equal values avoids rewriting the whole queue file when nothing changed.
        if (equalFilename(_filename)) return;
        filename=_filename;
        AldaTor.saveQueue();
    }
    
    public boolean equalFilename(String _filename) {
        if (filename == null) return false;
        return (filename.compareTo(_filename) == 0);
    }
    
    public String getFilename() {
        return filename;
    }
    
    public void setSize(long _size) {
        if (equalSize(_size)) return;
        // Kept as a Long so null can mean the size is unknown.
        size = new Long(_size);
        AldaTor.saveQueue();
    }
    
    public boolean equalSize(long _size) {
        if (size == null) return false;
        return (size.longValue() == _size);
    }
    
    public Long getSize() {
        return size;
    }
    
    /**
     * Each part with an unparsable size counts as -1 and each part without one as 0. Example:
     * parts of 100, 200 and an unparsable size total 299.
     */
    public long totalPartSize() {
        long total = 0;
        QlistItemPart part = null;
        Enumeration e = parts.elements();
        while (e.hasMoreElements()) {
            part = (QlistItemPart)e.nextElement();
            total += part.bytes;
        }
        return total;
    }
}
