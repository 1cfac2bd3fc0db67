package com.belrorio.texttemplates.util;

/**
 * Renumbers the rows around a moved pair while sorting.
 */
public class SortingHelper {

	/**
	 * Returns the first position from index upward that is neither of the two positions reserved
	 * for the moved pair. Example: index 3 with reserved positions 3 and 4 gives 5.
	 * @param index Next free position of the other rows
	 * @param newPosition Position reserved for the moved item
	 * @param outerIndex Position reserved for the item it was dropped on
	 * @return The position for the next other row
	 */
	public static long getNewPosition(long index, long newPosition, long outerIndex) {
		while (index == newPosition || index == outerIndex) {
			index++;
		}
		return index;
	}
}
