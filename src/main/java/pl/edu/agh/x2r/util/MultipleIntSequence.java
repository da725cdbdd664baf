package pl.edu.agh.x2r.util;

/**
 * Iterator of ranges given by integer arrays.
 * 
 */
public class MultipleIntSequence {

	private int[] ranges;
	private int[] nextResult;
	
	/**
	 * Creates new instance with given ranges.
	 * 
	 * @param ranges
	 */
	public MultipleIntSequence(int[] ranges) {
		this.ranges = new int[ranges.length];
		System.arraycopy(ranges, 0, this.ranges, 0, ranges.length);
		boolean zeroRange = false;
		for (int i : ranges) {
			if (i<=0) zeroRange = true;
		}
		if (zeroRange) nextResult = null;
		else {
			nextResult = new int[ranges.length];
			for (int i=0; i<nextResult.length; i++) nextResult[i] = 1;
		}
	}
	
	/**
	 * Returns next combination or null if already at end.
	 * 
	 * @return
	 */
	public int[] next() {
		if (nextResult == null) return null;
		int[] result = new int[nextResult.length];
		System.arraycopy(nextResult, 0, result, 0, nextResult.length);
		
		int idx = nextResult.length-1;
		boolean end = false;
		while (!end && idx>=0) {
			if (nextResult[idx]<ranges[idx]) {
				nextResult[idx]++;
				end = true;
			} else {
				nextResult[idx] = 1;
				idx--;
			}
		}
		if (idx<0) 
			nextResult = null;
		
		return result;
	}
	
}
