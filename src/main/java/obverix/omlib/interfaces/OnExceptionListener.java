/*
 * A single callback that receives a LongdanException.
 */
package obverix.omlib.interfaces;

import obverix.longdan.exception.LongdanException;

public interface OnExceptionListener {
    void onException(LongdanException e);
}
