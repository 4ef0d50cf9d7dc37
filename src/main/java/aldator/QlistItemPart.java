/*
 * One article of a queued item as parsed from an XQLIST line; numeric fields hold -1 when
 * unparsable.
 */
package aldator;

import java.io.Serializable;
import java.util.Date;

public class QlistItemPart implements Serializable {
    public String group =   null;
    public String subject=  null;
    public Date date=       null;
    public long bytes=      0;
    public int item =       0;
    public int number =     0;
    
    public QlistItemPart() {
    }
}
