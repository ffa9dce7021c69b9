/*
 * Orders resolution strings by pixel count, largest first, for use when sorting.
 */
package com.mm.android.manager;

import com.mm.android.avnewnetsdk.entity.encodeconfig.ResolutionTransform;

import java.util.Comparator;

public class ResolutionComparator implements Comparator<Object> {

	@Override
	public int compare(Object object1, Object object2) {  
        // Larger resolutions (by pixel count) sort first
        int wid1[] = ResolutionTransform.GetWidthHeight((String) object1, 0);
        int wid2[] = ResolutionTransform.GetWidthHeight((String) object2, 0);
        
        // The pixel count is element 0 times element 1 of GetWidthHeight's result; equal counts
        // return 0.
        int re = wid1[0]*wid1[1];
        int re1 = wid2[0]*wid2[1];
		if (re > re1)
			return -1;
		else if (re == re1)
			return 0;
		return 1;
    } 
}
