/*
 * True only when the first issue's date falls strictly before the second's.
 */
package com.evrelio.familyfictionmagazine.helper;

import com.evrelio.familyfictionmagazine.tdi.TdiIssue;

public class CustomComparator  {
	 
    public boolean compare(TdiIssue object1, TdiIssue object2) {
        
    	return object1.date.before(object2.date);
    }
}
