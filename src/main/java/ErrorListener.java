/**
 * The <code>ErrorListener</code> interface is for
 * notifying the caller that an error has occurred during
 * I/O
 *
 */
public interface ErrorListener 
{

    public void onError(Exception e);
}
