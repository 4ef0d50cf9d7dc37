package aldator;

/**
 * One line of the server's LIST reply (group name, last and first article numbers, posting flag),
 * kept as the server sent it.
 */
public class NNTPGroup {
    public String line =    null; // the line as the server sent it
    
    public NNTPGroup(String _line) {
        line = _line;
    }
}
