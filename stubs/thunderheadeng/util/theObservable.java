/* Stand-in for the maker's thunderheadeng.util.theObservable: an Observable that notifies only when marked changed. */
package thunderheadeng.util;

import java.util.Observable;

@SuppressWarnings("deprecation")
public class theObservable extends Observable {
	/** Notifies the observers with aspect if the object has been marked changed. */
	public void tryFireNotification(Object aspect) {
		notifyObservers(aspect);
	}
}
