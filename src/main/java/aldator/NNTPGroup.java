package aldator;

/**
 * One line of the server's LIST reply: the group name, its last and first article numbers and
 * whether posting is allowed.
 */
public class NNTPGroup {
    public String line =    null; // the line as the server sent it
    
    public NNTPGroup(String _line) {
        line = _line;
    }
}
